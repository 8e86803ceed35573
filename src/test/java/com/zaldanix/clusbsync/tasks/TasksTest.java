/*
 * Drives the task and opportunity screens under Robolectric the way a user would (typing into
 * fields, finishing screens, ticking list rows, pressing dialog buttons) and then checks the
 * outcome with raw SQL against the tasks and history tables of App.DB. Static helpers seed and
 * read rows directly, while editTask, list, rowOf and tickCompleted find and operate the views.
 * Each UI step is followed by idle() before anything is read back, so work that step queued has
 * run by the time a row is queried.
 */
package com.zaldanix.clusbsync.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityEditActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Tasks and opportunities through their screens, read back from App.DB. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest extends ProgramTest
{
    /**
     * Asserts a non-null cursor so a bad query fails at this call, not later; the caller owns the
     * cursor and must close it.
     */
    static Cursor query(String sql, String... args)
    {
        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery(sql, args);
        assertNotNull(c);
        return c;
    }

    /**
     * Returns the autoid of the first row with this subject, or 0 when there is none; the delete
     * check relies on that 0. With duplicate subjects, which row comes first is up to SQLite.
     */
    static long taskId(String sSubject)
    {
        Cursor c = query("SELECT autoid FROM tasks WHERE subject=?", sSubject);
        long l = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return l;
    }

    /**
     * Seeds an open task with priority 2 without going through a screen. A recurrence rule also
     * sets recurrenceStartDate to the same due time, so the series starts at that task. The return
     * value is used as the row id.
     */
    static long insertTask(String sSubject, long lDue, String sRRule)
    {
        ContentValues v = new ContentValues();
        v.put("subject", sSubject);
        v.put("startTimestamp", lDue);
        v.put("completed", 0);
        v.put("priority", 2);
        if (sRRule != null) { v.put("rrule", sRRule); v.put("recurrenceStartDate", lDue); }
        return App.DB.insertTask(v);
    }

    /**
     * A given extras intent is reused as the launch intent so its extras reach the screen; action,
     * class and optional data uri are set on it. setup() takes the activity through create, start
     * and resume.
     */
    private TaskActivity editTask(String sAction, Uri uri, Intent extras)
    {
        Intent intent = extras != null ? extras : new Intent();
        intent.setAction(sAction);
        intent.setClass(m_context, TaskActivity.class);
        if (uri != null) intent.setData(uri);
        TaskActivity a = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static ListView list(android.app.Activity a) { return (ListView)a.findViewById(android.R.id.list); }

    /**
     * Linear search by item id; returns -1 when the row is absent, which callers test with >= 0.
     */
    private static int rowOf(ListAdapter adapter, long lId)
    {
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemId(i) == lId) return i;
        return -1;
    }

    @Test
    public void taskAddedListedFilteredSortedEditedDeleted()
    {
        // Add: due date and category from the caller's extras, project, subject and priority typed in.
        Intent extras = new Intent();
        extras.putExtra(TaskActivity.EXTRA_DUE_DATE, untimed(3));
        extras.putExtra("extraCategory", "Business");
        // ACTION_INSERT with no data uri opens an empty task seeded only from the extras.
        TaskActivity edit = editTask(Intent.ACTION_INSERT, null, extras);
        ((EditText)edit.findViewById(R.id.task_subject)).setText("Call the bank");
        ((EditText)edit.findViewById(R.id.task_project)).setText("Renovation");
        ((ButtonSpinner)edit.findViewById(R.id.task_priority_spinner)).setSelection(0);
        // Finishing the edit screen is the only step here that saves, so the row is looked up only
        // after it.
        edit.finish();
        idle();

        Cursor c = query("SELECT autoid, priority, startTimestamp, clxcategory, project FROM tasks WHERE subject=?", "Call the bank");
        assertTrue(c.moveToFirst());
        long lId = c.getLong(0);
        // Spinner position 0, chosen above, is expected to be stored as priority 1.
        assertEquals(1, c.getInt(1));
        assertEquals(untimed(3), c.getLong(2));
        assertEquals("Business", c.getString(3));
        assertEquals("Renovation", c.getString(4));
        c.close();
        // Due on day 5, after the first task's day 3, yet "Another" sorts before "Call", so the
        // ordering check below can only pass under subject sort.
        insertTask("Another chore", untimed(5), null);   // due after the first, named before it

        // Listed, filtered by the typed text, sorted by subject.
        App.setPrefStr("taskPrimarySort", "subject");
        // The sort preference is set first because the list reads it when it starts.
        TasksListActivity listActivity = Robolectric.buildActivity(TasksListActivity.class, new Intent(m_context, TasksListActivity.class)).setup().get();
        idle();
        ListAdapter adapter = list(listActivity).getAdapter();
        assertTrue(rowOf(adapter, lId) >= 0);
        assertTrue(rowOf(adapter, taskId("Another chore")) < rowOf(adapter, lId));
        ((EditText)listActivity.findViewById(R.id.EditTextFilter)).setText("bank");
        idle();
        adapter = list(listActivity).getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals(lId, adapter.getItemId(0));

        // Edited through ACTION_EDIT with the record's uri.
        edit = editTask(Intent.ACTION_EDIT, Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lId)), null);
        assertEquals("Call the bank", ((EditText)edit.findViewById(R.id.task_subject)).getText().toString());
        ((EditText)edit.findViewById(R.id.task_subject)).setText("Call the bank again");
        edit.finish();
        idle();
        // The same autoid under the new subject shows the edit updated the row in place rather
        // than adding one.
        assertEquals(lId, taskId("Call the bank again"));

        // Deleted, after the Yes of the confirmation.
        App.deleteTaskConfirm(lId, listActivity, null);
        idle();
        android.app.AlertDialog dlg = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, taskId("Call the bank again"));
    }

    /** Ticks the row's completed box in the list, as the user does. */
    private static void tickCompleted(TasksListActivity listActivity, long lId)
    {
        ListView listView = list(listActivity);
        int iRow = rowOf(listView.getAdapter(), lId);
        assertTrue(iRow >= 0);
        View row = listView.getAdapter().getView(iRow, null, listView);
        row.findViewById(R.id.CheckBoxCompleted).performClick();
        idle();
    }

    @Test
    public void taskCompletedWithCompletionCode()
    {
        // With this preference at 1, completing the task also writes the history entry checked
        // below.
        App.setPrefLong("historyAddAfterCompletion", 1);
        long lId = insertTask("Send the invoice", untimed(0), null);
        TasksListActivity listActivity = Robolectric.buildActivity(TasksListActivity.class, new Intent(m_context, TasksListActivity.class)).setup().get();
        idle();
        tickCompleted(listActivity, lId);

        Dialog dlg = ShadowDialog.getLatestDialog();
        // Ticking the completed box opens the completion-code dialog before the task is marked
        // done.
        assertTrue(dlg instanceof CompletionCodeDialog);
        ((EditText)dlg.findViewById(R.id.editTextCompletionCode)).setText("Paid");
        dlg.findViewById(R.id.buttonOK).performClick();
        idle();

        Cursor c = query("SELECT completed FROM tasks WHERE autoid=?", Long.toString(lId));
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        // The journal entry of the completion carries the code in its note.
        c = query("SELECT note FROM history WHERE subject LIKE ?", "%Send the invoice%");
        assertTrue(c.moveToFirst());
        // The note must contain the completion_code label, then ": Paid" and a newline; the note
        // itself is the failure message.
        assertTrue(c.getString(0), c.getString(0).contains(m_context.getString(R.string.completion_code) + ": Paid\n"));
        c.close();
    }

    @Test
    public void recurringTaskMakesItsNextOneOnCompletion()
    {
        // History is off here, and OK is pressed with the code left empty.
        App.setPrefLong("historyAddAfterCompletion", 0);
        long lId = insertTask("Water the plants", untimed(0), "RRULE:FREQ=DAILY;INTERVAL=1");
        TasksListActivity listActivity = Robolectric.buildActivity(TasksListActivity.class, new Intent(m_context, TasksListActivity.class)).setup().get();
        idle();
        tickCompleted(listActivity, lId);
        Dialog dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.buttonOK).performClick();
        idle();

        // The done instance is kept as a completed copy; the task itself moves on to tomorrow.
        Cursor c = query("SELECT completed, startTimestamp FROM tasks WHERE subject=? ORDER BY completed", "Water the plants");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        // FREQ=DAILY;INTERVAL=1 moves the open task one day on, from day 0 to day 1, while the
        // completed copy keeps day 0.
        assertEquals(untimed(1), c.getLong(1));
        c.moveToNext();
        assertEquals(1, c.getInt(0));
        assertEquals(untimed(0), c.getLong(1));
        c.close();
    }

    @Test
    public void overdueTaskRollsToTodayOnANewDay()
    {
        // Rollover on, last run yesterday: the list's start rolls the overdue task to today.
        App.setPrefLong(m_context, "taskRolloverAuto", 1);
        // The last rollover is dated 24 × 3600 × 1000 = 86,400,000 ms before now, which makes
        // today a new day for the rollover check.
        App.setPrefLong(m_context, "taskRolloverDate", System.currentTimeMillis() - 24L * 3600 * 1000);
        long lOverdue = insertTask("Pay the rent", untimed(-2), null);
        long lRecurring = insertTask("Daily stand-up", untimed(-2), "RRULE:FREQ=DAILY;INTERVAL=1");
        // Starting the list is the only trigger for rollover in this first step.
        Robolectric.buildActivity(TasksListActivity.class, new Intent(m_context, TasksListActivity.class)).setup();
        idle();

        assertEquals(untimed(0), dueOf(lOverdue));
        // The recurring task, two days overdue, keeps its due date of day -2.
        assertEquals(untimed(-2), dueOf(lRecurring));   // recurring tasks are not rolled

        // Already rolled today: a task made overdue afterwards waits for the next day.
        long lLater = insertTask("Renew the permit", untimed(-1), null);
        // Called directly after today's run has already happened, so this overdue task must stay
        // on day -1.
        TasksListActivity.autoRolloverTasks(m_context);
        assertEquals(untimed(-1), dueOf(lLater));
    }

    /**
     * Fails the test when the row is missing instead of returning a default.
     */
    private static long dueOf(long lId)
    {
        Cursor c = query("SELECT startTimestamp FROM tasks WHERE autoid=?", Long.toString(lId));
        assertTrue(c.moveToFirst());
        long l = c.getLong(0);
        c.close();
        return l;
    }

    @Test
    public void opportunityAddedAndEdited()
    {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(m_context, OpportunityEditActivity.class);
        // Inserts an opportunity from an empty edit screen; the subject and free text are typed in
        // and the screen is finished to save.
        OpportunityEditActivity add = Robolectric.buildActivity(OpportunityEditActivity.class, intent).setup().get();
        idle();
        ((EditText)add.findViewById(R.id.task_subject)).setText("Fleet renewal");
        ((EditText)add.findViewById(R.id.task_note)).setText("First contact");
        add.finish();
        idle();
        long lId = taskId("Fleet renewal");
        assertTrue(lId > 0);

        // An opportunity carries its fields in the note; the edit screen shows only the free text
        // and writes the fields back around the edited text.
        ContentValues v = new ContentValues();
        // Layout of an opportunity note: one "Name: value" line per field, then a blank line, then
        // the free text.
        v.put("note", "Probability: 40\nTotal: 1200\nProcess: Sales\nStage: Proposal\nEst. Close Date: \n\nFirst contact");
        // Written straight to the database so the edit screen opens on a note that already has
        // fields.
        App.DB.updateTask(lId, v);
        intent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lId)));
        intent.setClass(m_context, OpportunityEditActivity.class);
        OpportunityEditActivity edit = Robolectric.buildActivity(OpportunityEditActivity.class, intent).setup().get();
        idle();
        EditText note = (EditText)edit.findViewById(R.id.task_note);
        // Only the text after the blank line is shown for editing.
        assertEquals("First contact", note.getText().toString());
        note.setText("Sent the quote");
        edit.finish();
        idle();
        Cursor c = query("SELECT note FROM tasks WHERE autoid=?", Long.toString(lId));
        assertTrue(c.moveToFirst());
        String sNote = c.getString(0);
        c.close();
        // Checks that the first four field lines survive the edit unchanged, and that the new text
        // follows the blank line at the end.
        assertTrue(sNote, sNote.startsWith("Probability: 40\nTotal: 1200\nProcess: Sales\nStage: Proposal"));
        assertTrue(sNote, sNote.endsWith("\n\nSent the quote"));
    }
}
