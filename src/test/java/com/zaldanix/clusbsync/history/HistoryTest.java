/*
 * Drives the journal screens and checks history rows and related columns in App.DB. The first test
 * adds an entry for a contact, finds it in the list, shows it on the view screen, changes its
 * result on a second edit screen and deletes it from the view screen's menu. The second test turns
 * on the completion prompt, marks a task and then an event done on their view screens, and logs
 * each one through logInMiniDialog. That helper expects a CompletionCodeDialog followed by a
 * HistoryMiniDialog.
 */
package com.zaldanix.clusbsync.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryViewActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.helpers.Utility;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The journal (history) through its screens, read back from App.DB. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ProgramTest
{
    /**
     * Runs raw SQL on App.DB. The caller must close the returned cursor.
     */
    static Cursor query(String sql, String... args)
    {
        return App.DB.mySqlDatabaseHelper.rawQuery(sql, args);
    }

    /**
     * Returns 0 when no row has this subject, which the delete check depends on.
     */
    static long historyId(String sSubject)
    {
        Cursor c = query("SELECT _id FROM history WHERE subject=?", sSubject);
        long l = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return l;
    }

    /**
     * Points the given intent at HistoryEditActivity, so one helper serves both the insert and the
     * edit intents.
     */
    private HistoryEditActivity startEdit(Intent intent)
    {
        intent.setClass(m_context, HistoryEditActivity.class);
        HistoryEditActivity a = Robolectric.buildActivity(HistoryEditActivity.class, intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void historyAddedForContactListedViewedEditedDeleted()
    {
        ContentValues contact = new ContentValues();
        contact.put("firstName", "Ada");
        contact.put("lastName", "Lovelace");
        contact.put("fullName", "Ada Lovelace");
        long lContact = App.DB.insertContact(contact);
        assertTrue(lContact > 0);

        // Added from the contact: a call whose result is "left message".
        Intent add = new Intent(Intent.ACTION_INSERT);
        // The contact id is passed as a string. The screen stores the ids and names given here as
        // the entry's contacts.
        add.putExtra("extraMultiContactIds", Long.toString(lContact));
        add.putExtra("extraMultiContactNames", "Ada Lovelace");
        HistoryEditActivity edit = startEdit(add);
        ((EditText)edit.findViewById(R.id.subject)).setText("Asked about the engine");
        // setSelectionByID returns false if no item has that id, so the asserts also prove each
        // option exists.
        assertTrue(((ButtonSpinner)edit.findViewById(R.id.type_spinner)).setSelectionByID(History.TYPE_CALL));
        assertTrue(((ButtonSpinner)edit.findViewById(R.id.result_spinner)).setSelectionByID(History.RESULT_LEFT_MESSAGE));
        edit.finish();
        idle();

        Cursor c = query("SELECT _id, type, result, contactIds, contactNames FROM history WHERE subject=?", "Asked about the engine");
        assertTrue(c.moveToFirst());
        long lId = c.getLong(0);
        assertEquals(History.TYPE_CALL, c.getInt(1));
        assertEquals(History.RESULT_LEFT_MESSAGE, c.getInt(2));
        assertEquals(";" + lContact + ";", c.getString(3));     // the stored list form
        assertTrue(c.getString(4), c.getString(4).contains("Ada Lovelace"));
        c.close();
        // Saving an entry linked to a contact sets a non-zero hasHistory on that contact's row.
        c = query("SELECT hasHistory FROM contacts WHERE autoid=?", Long.toString(lContact));
        assertTrue(c.moveToFirst());
        assertTrue(c.getInt(0) != 0);
        c.close();

        // Listed.
        HistoryListActivity list = Robolectric.buildActivity(HistoryListActivity.class, new Intent(m_context, HistoryListActivity.class)).setup().get();
        idle();
        ListAdapter adapter = ((ListView)list.findViewById(android.R.id.list)).getAdapter();
        boolean bListed = false;
        // The OR keeps bListed true once any position carries the entry's id.
        for (int i = 0; i < adapter.getCount(); i++) bListed |= adapter.getItemId(i) == lId;
        assertTrue(bListed);

        // Viewed.
        Uri uri = Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lId));
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        view.setClass(m_context, HistoryViewActivity.class);
        HistoryViewActivity viewer = Robolectric.buildActivity(HistoryViewActivity.class, view).setup().get();
        idle();
        assertEquals("Asked about the engine", ((TextView)viewer.findViewById(R.id.TextViewSubject)).getText().toString());

        // Edited: the result is shown again and changed.
        edit = startEdit(new Intent(Intent.ACTION_EDIT, uri));
        ButtonSpinner result = (ButtonSpinner)edit.findViewById(R.id.result_spinner);
        assertEquals(History.RESULT_LEFT_MESSAGE, ((Utility.SpinnerItem)result.getSelectedItem()).m_lId);
        result.setSelectionByID(History.RESULT_COMPLETED);
        edit.finish();
        idle();
        c = query("SELECT result FROM history WHERE _id=?", Long.toString(lId));
        assertTrue(c.moveToFirst());
        assertEquals(History.RESULT_COMPLETED, c.getInt(0));
        c.close();

        // Deleted from the view screen after the confirmation.
        viewer.onMenuItem(R.id.item_menu_delete);
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, historyId("Asked about the engine"));
    }

    /** OK on the completion code prompt, then, in the history mini dialog, type, note and OK. */
    private static void logInMiniDialog(int iType, String sNote)
    {
        // OK on the first dialog is expected to lead to the mini dialog.
        android.app.Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code instanceof CompletionCodeDialog);
        code.findViewById(R.id.buttonOK).performClick();
        idle();
        android.app.Dialog mini = ShadowDialog.getLatestDialog();
        assertTrue(mini instanceof HistoryMiniDialog);
        Spinner type = (Spinner)mini.findViewById(R.id.spinnerType);
        // Selects the item whose id equals iType; if several match, the last one wins.
        for (int i = 0; i < type.getCount(); i++)
            if (((Utility.SpinnerItem)type.getItemAtPosition(i)).m_lId == iType) type.setSelection(i);
        idle();
        ((EditText)mini.findViewById(R.id.editTextNote)).setText(sNote);
        mini.findViewById(R.id.buttonOK).performClick();
        idle();
    }

    @Test
    public void miniDialogLogsACallFromATaskAndAMeetingFromAnEvent()
    {
        // Both preferences are set so that marking an item done opens the completion code prompt
        // and then adds a journal entry.
        App.setPrefBool("historyUseCompletionDialog", true);
        App.setPrefLong("historyAddAfterCompletion", 1);

        // A task ticked done on its view screen is logged as a call.
        ContentValues task = new ContentValues();
        task.put("subject", "Phone the landlord");
        long lTask = App.DB.insertTask(task);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lTask)));
        view.setClass(m_context, TaskViewActivity.class);
        TaskViewActivity taskView = Robolectric.buildActivity(TaskViewActivity.class, view).setup().get();
        idle();
        // A click on the checkbox, not setChecked, is what starts the completion prompts for the
        // task.
        taskView.findViewById(R.id.CheckBoxCompleted).performClick();
        idle();
        logInMiniDialog(History.TYPE_CALL, "Agreed on Monday");

        Cursor c = query("SELECT type, result, note FROM history WHERE subject=?", "Phone the landlord");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(History.TYPE_CALL, c.getInt(0));
        assertEquals(History.RESULT_COMPLETED, c.getInt(1));
        // The typed note comes first and is followed by a newline, so more text comes after it in
        // the stored note.
        assertTrue(c.getString(2), c.getString(2).startsWith("Agreed on Monday\n"));
        c.close();
        c = query("SELECT completed FROM tasks WHERE autoid=?", Long.toString(lTask));
        assertTrue(c.moveToFirst());
        // Confirming the prompts also saves the task as completed.
        assertEquals(1, c.getInt(0));
        c.close();

        // An event ticked done on its view screen is logged as a meeting (an event entry).
        long lNow = System.currentTimeMillis();
        ContentValues event = new ContentValues();
        event.put("subject", "Board meeting");
        event.put("startTimestampUTC", lNow);
        event.put("endTimestampUTC", lNow + 3600000L);
        long lEvent = App.DB.insertEvent(event);
        // Adds the event's internal occurrence, using a window from one day before to one day
        // after now, so it covers the one-hour event.
        App.DB.addInternalEvent(lEvent, lNow - 86400000L, lNow + 86400000L);
        // The view URI takes this internal id, not the event's own id.
        long lInternal = App.DB.getInternalEventId(lEvent);
        view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.zaldanix.clusb/events/" + lInternal));
        view.setClass(m_context, EventViewActivity.class);
        EventViewActivity eventView = Robolectric.buildActivity(EventViewActivity.class, view).setup().get();
        idle();
        ((CheckBox)eventView.findViewById(R.id.CheckBoxCompleted)).setChecked(true);
        idle();
        logInMiniDialog(History.TYPE_EVENT, "Budget approved");

        c = query("SELECT type, note FROM history WHERE subject=?", "Board meeting");
        // Exactly one row shows the event was logged once.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(History.TYPE_EVENT, c.getInt(0));
        assertTrue(c.getString(1), c.getString(1).startsWith("Budget approved"));
        c.close();
    }
}
