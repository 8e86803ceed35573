/*
 * Drives the deal and deal-stage screens under Robolectric and checks what they store with raw SQL
 * on App.DB. Stages are added or renamed through DealStageEditActivity and read back after
 * finish() and idle(). A deal is then created on one stage, moved to another, found in the list
 * grouped by stage, and deleted after its confirmation dialog. The helpers turn stage names into
 * ids, so the assertions compare row ids rather than display text.
 */
package com.zaldanix.clusbsync.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.deals.DealActivity;
import com.zaldanix.clusbsync.activities.deals.DealListActivity;
import com.zaldanix.clusbsync.activities.deals.DealStageEditActivity;
import com.zaldanix.clusbsync.activities.deals.DealViewActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.DealStages;
import com.zaldanix.clusbsync.database.Deals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Deals and their stages through their screens, read back from App.DB. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest extends ProgramTest
{
    static Cursor query(String sql, String... args)
    {
        // Binds args to the ? placeholders in sql; every caller here closes the cursor it gets
        // back.
        return App.DB.mySqlDatabaseHelper.rawQuery(sql, args);
    }

    static long stageId(String sName)
    {
        // Returns the id of the first stage named exactly sName, or 0 when no row matches, which
        // is how the rename test shows that the old name is gone.
        Cursor c = query("SELECT _id FROM " + DealStages.TABLE_NAME + " WHERE name=?", sName);
        long l = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return l;
    }

    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent)
    {
        // Aims the intent at cls but keeps its action and data, so callers can pass a bare
        // ACTION_INSERT or ACTION_EDIT intent.
        intent.setClass(m_context, cls);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test touches them.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Adds a stage on the stage editor, as the stage list's Add does. */
    private long addStage(String sName)
    {
        DealStageEditActivity edit = start(DealStageEditActivity.class, new Intent(Intent.ACTION_INSERT));
        ((EditText)edit.findViewById(R.id.editTextStage)).setText(sName);
        // The name is set but never saved explicitly; the test relies on finish() and idle() to
        // store it before stageId reads it back.
        edit.finish();
        idle();
        return stageId(sName);
    }

    private static void pickStage(DealActivity edit, String sName)
    {
        ButtonSpinner stages = (ButtonSpinner)edit.findViewById(R.id.buttonSpinnerStage);
        // Scans the spinner's items, each a Deals.DealStageInfo, for the one whose Name equals
        // sName and selects it; if no item has that name, the test fails and names the stage
        // instead of silently keeping the default.
        for (int i = 0; i < stages.getCount(); i++)
            if (sName.equals(((Deals.DealStageInfo)stages.getItemAtPosition(i)).Name))
            {
                stages.setSelection(i);
                return;
            }
        throw new AssertionError("no stage " + sName);
    }

    @Test
    public void stageAddedAndRenamed()
    {
        long lId = addStage("Qualify");
        assertTrue(lId > 0);
        // Reopens the same row by appending its id to DealStages.CONTENT_URI, so the editor has to
        // load the saved name before it can be changed.
        DealStageEditActivity edit = start(DealStageEditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(DealStages.CONTENT_URI, Long.toString(lId))));
        EditText name = (EditText)edit.findViewById(R.id.editTextStage);
        assertEquals("Qualify", name.getText().toString());
        name.setText("Qualified");
        edit.finish();
        idle();
        // After the rename no row is called Qualify and the id has not changed, so the edit
        // updated the existing row rather than inserting a new one.
        assertEquals(0, stageId("Qualify"));
        assertEquals(lId, stageId("Qualified"));
    }

    @Test
    public void dealAddedMovedListedByStageDeleted()
    {
        long lProposal = addStage("Proposal");
        long lNegotiation = addStage("Negotiation");

        DealActivity edit = start(DealActivity.class, new Intent(Intent.ACTION_INSERT));
        ((EditText)edit.findViewById(R.id.deal_subject)).setText("Fleet contract");
        ((EditText)edit.findViewById(R.id.editTextTotal)).setText("2500");
        pickStage(edit, "Proposal");
        edit.finish();
        idle();
        // autoid is the deal's row id, used again for the edit URI and the later checks;
        // totalString keeps the typed text, and total holds the number checked below.
        Cursor c = query("SELECT autoid, stage, totalString, total FROM deals WHERE subject=?", "Fleet contract");
        assertTrue(c.moveToFirst());
        long lId = c.getLong(0);
        assertEquals(lProposal, c.getLong(1));
        assertEquals("2500", c.getString(2));
        long lTotal = c.getLong(3);
        c.close();
        assertEquals(250000, lTotal);    // in the default currency's smallest unit

        // Moved to another stage.
        Uri uri = Uri.withAppendedPath(Deals.CONTENT_URI, Long.toString(lId));
        edit = start(DealActivity.class, new Intent(Intent.ACTION_EDIT, uri));
        pickStage(edit, "Negotiation");
        edit.finish();
        idle();
        c = query("SELECT stage FROM deals WHERE autoid=?", Long.toString(lId));
        assertTrue(c.moveToFirst());
        assertEquals(lNegotiation, c.getLong(0));
        c.close();

        // Listed grouped by stage: the row names its stage.
        App.setPrefLong("groupByDeals", 4);
        DealListActivity list = start(DealListActivity.class, new Intent());
        ListView listView = (ListView)list.findViewById(android.R.id.list);
        ListAdapter adapter = listView.getAdapter();
        int iRow = -1;
        // Keeps the index of the row whose adapter id equals the deal's autoid, or -1 if the list
        // does not hold it.
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItemId(i) == lId) iRow = i;
        assertTrue(iRow >= 0);
        // Passing a null convertView makes the adapter build a fresh row, so the check does not
        // depend on a recycled view.
        View row = adapter.getView(iRow, null, listView);
        assertEquals("Negotiation", ((TextView)row.findViewById(R.id.deal_row_status_text)).getText().toString());
        assertEquals("Fleet contract", ((TextView)row.findViewById(R.id.deal_row_subject)).getText().toString());

        // Deleted from its view screen after the confirmation.
        DealViewActivity viewer = start(DealViewActivity.class, new Intent(Intent.ACTION_VIEW, uri));
        // Choosing delete opens a confirmation dialog; the test takes it as the latest dialog
        // Robolectric recorded and clicks its positive button.
        viewer.onMenuItem(R.id.item_menu_delete);
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        c = query("SELECT count(*) FROM deals WHERE autoid=?", Long.toString(lId));
        // count(*) always returns exactly one row, so moveToFirst needs no check, and a count of 0
        // means the deal is gone.
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
