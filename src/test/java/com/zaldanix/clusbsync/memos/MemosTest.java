/*
 * Drives the memo screens under Robolectric and checks what they did by querying the memos table
 * directly through App.DB.mySqlDatabaseHelper. startEdit builds a MemoActivity from whatever
 * intent a test hands it. memoId and noteOf read a row back by subject or by autoid. Each edit is
 * stored by finishing the MemoActivity and calling idle() before the table is read, so a test must
 * keep that order. The tests cover writing, listing and filtering, viewing, sharing and deleting a
 * memo; opening synced or HTML notes; receiving shared text; and the tablet layout.
 */
package com.zaldanix.clusbsync.memos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.database.Memos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Memos through their screens, read back from App.DB. */
@RunWith(RobolectricTestRunner.class)
public class MemosTest extends ProgramTest
{
    /**
     * Returns the autoid of the first row whose subject matches, or 0 when no row does. The 0 is
     * what proves a deletion, and with duplicate subjects the row picked is whichever the query
     * returns first, as there is no ORDER BY.
     */
    static long memoId(String sSubject)
    {
        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT autoid FROM memos WHERE subject=?", new String[] {sSubject});
        // 0 never clashes with a real memo, since the tests only accept ids above 0 as saved.
        long l = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return l;
    }

    /**
     * Asserts the row exists before reading, so a missing memo fails here rather than returning
     * null.
     */
    static String noteOf(long lId)
    {
        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT note FROM memos WHERE autoid=?", new String[] {Long.toString(lId)});
        assertTrue(c.moveToFirst());
        String s = c.getString(0);
        c.close();
        return s;
    }

    /**
     * The class is set on the intent so that an action-only intent such as INSERT or SEND is aimed
     * at MemoActivity; setup() takes the activity through create, start and resume.
     */
    private MemoActivity startEdit(Intent intent)
    {
        intent.setClass(m_context, MemoActivity.class);
        MemoActivity a = Robolectric.buildActivity(MemoActivity.class, intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void memoWrittenListedSearchedViewedSharedDeleted()
    {
        MemoActivity edit = startEdit(new Intent(Intent.ACTION_INSERT));
        ((EditText)edit.findViewById(R.id.memo_subject)).setText("Garden plan");
        ((EditText)edit.findViewById(R.id.memo_memo)).setText("Tomatoes by the fence");
        // Nothing presses Save: finishing the editor is the step that stores the memo, and the
        // table read below depends on it.
        edit.finish();
        idle();
        long lId = memoId("Garden plan");
        assertTrue(lId > 0);
        // The note column holds the subject, a blank line, then the body, so "Garden plan" and
        // "Tomatoes by the fence" give "Garden plan\n\nTomatoes by the fence".
        assertEquals("Garden plan\n\nTomatoes by the fence", noteOf(lId));
        // A second memo with only a subject gives the filter below a row it must drop.
        edit = startEdit(new Intent(Intent.ACTION_INSERT));
        ((EditText)edit.findViewById(R.id.memo_subject)).setText("Car service");
        edit.finish();
        idle();

        // Listed, then searched by the filter field.
        MemosListActivity list = Robolectric.buildActivity(MemosListActivity.class, new Intent(m_context, MemosListActivity.class)).setup().get();
        idle();
        ListView listView = (ListView)list.findViewById(android.R.id.list);
        // Only at least one row is required here; the exact count is checked after filtering.
        assertTrue(listView.getAdapter().getCount() >= 1);
        ((EditText)list.findViewById(R.id.EditTextFilter)).setText("Tomatoes");
        idle();
        ListAdapter adapter = listView.getAdapter();
        // "Tomatoes" appears only in the first memo's body, so exactly one row must survive the
        // filter, and its item id must be that memo's autoid.
        assertEquals(1, adapter.getCount());
        assertEquals(lId, adapter.getItemId(0));

        // Viewed.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lId)));
        view.setClass(m_context, MemoViewActivity.class);
        MemoViewActivity viewer = Robolectric.buildActivity(MemoViewActivity.class, view).setup().get();
        idle();
        assertEquals("Garden plan", ((TextView)viewer.findViewById(R.id.TextViewSubject)).getText().toString());
        assertTrue(((TextView)viewer.findViewById(R.id.TextViewNote)).getText().toString().contains("Tomatoes by the fence"));

        // Shared out as ACTION_SEND.
        viewer.onMenuItem(R.id.item_menu_email);
        // The email menu item starts the share intent on the viewer, and the shadow returns the
        // first activity it started.
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text leads with the subject line, then carries the body.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Garden plan\n"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Tomatoes by the fence"));

        // Deleted after the confirmation.
        viewer.onMenuItem(R.id.item_menu_delete);
        // idle() lets the confirmation dialog appear before ShadowDialog.getLatestDialog() is
        // asked for it on the next line.
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button, the subject lookup finds no row and returns 0, and the viewer
        // is closing.
        assertEquals(0, memoId("Garden plan"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void memoWithAnIndentedFirstLineOpensSplitAtThatLine()
    {
        // A memo kept as one note, its first line indented, as a sync may bring it.
        ContentValues values = new ContentValues();
        // Only note is set, with no subject column; the editor must lift the trimmed first line
        // "Lunch" into the subject and leave "bring cake" as the body.
        values.put("note", "  Lunch\nbring cake");
        long lId = App.DB.insertMemo(values);
        MemoActivity edit = startEdit(new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lId))));
        assertEquals("Lunch", ((EditText)edit.findViewById(R.id.memo_subject)).getText().toString());
        assertEquals("bring cake", ((EditText)edit.findViewById(R.id.memo_memo)).getText().toString());
    }

    @Test
    public void memoNoteLinkKeepsItsFullTarget()
    {
        ContentValues values = new ContentValues();
        values.put("subject", "Order");
        // newnote carries the HTML, and note carries the plain form with the subject in front; the
        // viewer must render exactly one link whose URL keeps its query string.
        values.put("newnote", "<b>Pay</b> <a target=\"_blank\" href=\"https://shop.example/order?id=7\">here</a>");
        values.put("note", "Order\n\n" + values.getAsString("newnote"));
        long lId = App.DB.insertMemo(values);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lId)));
        view.setClass(m_context, MemoViewActivity.class);
        MemoViewActivity viewer = Robolectric.buildActivity(MemoViewActivity.class, view).setup().get();
        idle();
        TextView note = (TextView)viewer.findViewById(R.id.TextViewNote);
        URLSpan[] links = ((Spanned)note.getText()).getSpans(0, note.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://shop.example/order?id=7", links[0].getURL());
    }

    /** The manifest offers MemoActivity for the intent. */
    private boolean handles(Intent intent)
    {
        // Walks every activity the package manager resolves for the intent and matches on the
        // activity's class name, so another app's handler does not count.
        for (android.content.pm.ResolveInfo info : m_context.getPackageManager().queryIntentActivities(intent, 0))
            if (info.activityInfo.name.equals(MemoActivity.class.getName())) return true;
        return false;
    }

    @Test
    public void memoReceivedBySendAndNoteToSelf()
    {
        // The note_to_self string is both the subject the received memos get and the text their
        // notes start with.
        String sNoteToSelf = m_context.getString(R.string.note_to_self);

        // Any app's SEND of plain text lands in a new memo titled "note to self".
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "Shared shopping list");
        assertTrue(handles(send));
        // The activity is finished straight away because finishing is what saves the received
        // text.
        startEdit(send).finish();
        idle();

        // The "note to self" AUTO_SEND does the same.
        Intent auto = new Intent(MemoActivity.ACTION_AUTO_SEND);
        auto.setType("text/plain");
        auto.putExtra(Intent.EXTRA_TEXT, "Buy stamps");
        assertTrue(handles(auto));
        startEdit(auto).finish();
        idle();

        // ORDER BY autoid puts the SEND memo before the AUTO_SEND one, matching the order they
        // were created in.
        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT note FROM memos WHERE subject=? ORDER BY autoid", new String[] {sNoteToSelf});
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Each note is the subject, a blank line, then the received text.
        assertEquals(sNoteToSelf + "\n\nShared shopping list", c.getString(0));
        c.moveToNext();
        assertEquals(sNoteToSelf + "\n\nBuy stamps", c.getString(0));
        c.close();
    }

    /** On a tablet, Edit from the menu with no row chosen edits the memo shown beside the list. */
    @Test
    public void tabletEditMenuEditsTheShownMemo()
    {
        MemoActivity edit = startEdit(new Intent(Intent.ACTION_INSERT));
        ((EditText)edit.findViewById(R.id.memo_subject)).setText("Garden plan");
        edit.finish();
        idle();
        // The pref is set and then DejaLink.isTabletMode is called, before the list is built.
        App.setPrefLong("tabletMode", 1);
        DejaLink.isTabletMode(m_context, true);
        try
        {
            MemosListActivity list = Robolectric.buildActivity(MemosListActivity.class, new Intent(m_context, MemosListActivity.class)).setup().get();
            idle();
            list.onMenuItem(R.id.item_menu_edit);
            idle();
            // In tablet mode the edit fields live inside the list activity itself, so memo_subject
            // is looked up on the list, not on a new screen.
            assertEquals("Garden plan", ((EditText)list.findViewById(R.id.memo_subject)).getText().toString());
        }
        finally
        {
            // finally puts the pref back to 0 and calls isTabletMode again, so a failed assert
            // does not leave tablet mode set for the tests that follow.
            App.setPrefLong("tabletMode", 0);
            DejaLink.isTabletMode(m_context, true);
        }
    }
}
