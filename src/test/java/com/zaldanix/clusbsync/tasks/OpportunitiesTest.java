/*
 * Robolectric tests of the opportunity screens, where an opportunity is a task whose note begins
 * with "Label: value" lines such as FLEET. Each test puts tasks in the database, either straight
 * through App.DB or by typing into the list's Add screen. It then opens the list from main menu
 * icon 20 and checks which task autoids the list's adapter holds, what the view and edit screens
 * show, and what the tasks table holds afterwards. The helper startNext only peeks at the started
 * intent, and returnTo later takes that same intent from the list to deliver RESULT_OK, so the two
 * helpers are meant to be called in that order.
 */
package com.zaldanix.clusbsync.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityEditActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityListActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Opportunities from the main menu: the list, its Add, its rows' view and edit. */
@RunWith(RobolectricTestRunner.class)
public class OpportunitiesTest extends ProgramTest
{
    /**
     * Parsed back by App.DB.parseOpporuntiyFields, FLEET gives Probability 40, ProductTotalString
     * "12000" and Stage "Proposal"; any text after a blank line ("\n\nFirst contact") comes back
     * as Note. The close date label is left with no value.
     */
    static final String FLEET = "Probability: 40\nTotal: 12000\nProcess: Sales\nStage: Proposal\nEst. Close Date: ";
    static final String OFFICE = "Probability: 75\nTotal: 3400\nProcess: Referral\nStage: Negotiation\nEst. Close Date: ";

    /** Taps the Opportunities icon of the main menu and starts the screen it asks for. */
    private OpportunityListActivity openFromMainMenu()
    {
        // The first-sync flag is set and committed before the tap; the intent the tap starts must
        // name OpportunityListActivity.
        App.setPrefLong("firstSyncSetup", 1);
        App.DB.checkCommitPrefs(true);
        Intent next = tapMainMenuIcon(20);
        assertEquals(OpportunityListActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, and idle() then drains the
        // main looper so the list holds its rows before rows() reads them.
        OpportunityListActivity list = Robolectric.buildActivity(OpportunityListActivity.class, next).setup().get();
        idle();
        return list;
    }

    /** Starts what the activity asked for last, as Android does. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T startNext(Activity from, Class<T> cls)
    {
        // Peeking leaves the intent queued on the shadow, so returnTo can later take the same
        // intent from the list and answer it.
        Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return a;
    }

    /** Hands the finished screen's result back to the list, as Android does. */
    private static void returnTo(Activity list, Activity finished)
    {
        // Finishing first lets the finished screen do its work on the main looper before the
        // list's onActivityResult runs with RESULT_OK and no data.
        finished.finish();
        idle();
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        idle();
    }

    private static Set<Long> rows(Activity list)
    {
        // Row ids are task autoids, the values insertTask and TasksTest.taskId return; a set makes
        // the comparison ignore row order.
        ListAdapter adapter = ((ListView)list.findViewById(android.R.id.list)).getAdapter();
        Set<Long> ids = new HashSet<Long>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItemId(i));
        return ids;
    }

    private static Set<Long> setOf(long... ids)
    {
        Set<Long> set = new HashSet<Long>();
        for (long l : ids) set.add(l);
        return set;
    }

    /** A record as sync brings it: an opportunity is a task whose note carries its fields. */
    private static long insertTask(String sSubject, String sNote)
    {
        // Raw column names are used, as a synced record would arrive; the note alone decides
        // whether the record is an opportunity.
        ContentValues v = new ContentValues();
        v.put("subject", sSubject);
        v.put("note", sNote);
        v.put("startTimestamp", TasksTest.untimed(10));
        v.put("completed", 0);
        return App.DB.insertTask(v);
    }

    private static String title(Activity a)
    {
        return ((TextView)a.findViewById(R.id.TextViewTitle)).getText().toString();
    }

    /** Adds an opportunity through the list's Add: subject, close date today, its fields in the note. */
    private long addThroughList(OpportunityListActivity list, String sSubject, String sNote)
    {
        // Each added record is found again by its subject through TasksTest.taskId, so subjects
        // must differ within one test.
        click(list, TitleBarHelper.TITLEBAR_ADD);
        OpportunityEditActivity add = startNext(list, OpportunityEditActivity.class);
        assertEquals(Intent.ACTION_INSERT, add.getIntent().getAction());
        assertEquals(m_context.getString(R.string.app_name_opportunity), title(add));
        ((EditText)add.findViewById(R.id.task_subject)).setText(sSubject);
        // The due date dialog's Today button sets the start timestamp that
        // addMakesAnOpportunityWithItsFields expects to equal TasksTest.untimed(0).
        add.findViewById(R.id.task_duedate_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonToday).performClick();
        idle();
        ((EditText)add.findViewById(R.id.task_note)).setText(sNote);
        returnTo(list, add);
        return TasksTest.taskId(sSubject);
    }

    @Test
    public void mainMenuListsOnlyOpportunities()
    {
        // The note "Second class" has no field lines, so this task must not be listed; asserting
        // lTask > 0 shows it was inserted and is missing for that reason alone.
        long lTask = insertTask("Buy stamps", "Second class");
        long lFleet = insertTask("Fleet renewal", FLEET);
        // A free note after the field lines must not keep the record off the list.
        long lOffice = insertTask("Office move", OFFICE + "\n\nCall Monday");

        OpportunityListActivity list = openFromMainMenu();
        assertEquals(m_context.getString(R.string.app_name_opportunity), title(list));
        assertEquals(setOf(lFleet, lOffice), rows(list));
        assertTrue(lTask > 0);
    }

    @Test
    public void filterTextListsOnlyMatchingOpportunities()
    {
        // "Fleet tyres" matches the filter text but is no opportunity, and "Office move" is an
        // opportunity that does not match, so only lFleet may remain.
        insertTask("Fleet tyres", "Order four");
        long lFleet = insertTask("Fleet renewal", FLEET);
        insertTask("Office move", OFFICE);
        OpportunityListActivity list = openFromMainMenu();
        ((EditText)list.findViewById(R.id.EditTextFilter)).setText("Fleet");
        idle();
        assertEquals(setOf(lFleet), rows(list));
    }

    @Test
    public void adapterFilterLeavesNoClosedCursorManaged() throws Exception
    {
        insertTask("Fleet tyres", "Order four");
        insertTask("Fleet renewal", FLEET);
        insertTask("Office move", OFFICE);
        OpportunityListActivity list = openFromMainMenu();
        // The list's adapter filters through the screen's runQuery, twice as typing does
        Filter filter = ((Filterable)((ListView)list.findViewById(android.R.id.list)).getAdapter()).getFilter();
        for (String sText : new String[] { "Fleet", "Fleet r" })
        {
            // Each filter run is awaited through waitFor before the next starts, so the two runs
            // never overlap.
            AtomicBoolean done = new AtomicBoolean();
            filter.filter(sText, count -> done.set(true));
            assertTrue(waitFor(done::get));
        }
        // A restart requeries every managed cursor and throws on a closed one
        for (Cursor c : shadowOf(list).getManagedCursors())
            assertFalse(c.isClosed());
    }

    @Test
    public void addMakesAnOpportunityWithItsFields()
    {
        OpportunityListActivity list = openFromMainMenu();
        // Two adds in a row: each returnTo takes the next queued start-for-result intent, so the
        // second must not see the first one's intent.
        long lFleet = addThroughList(list, "Fleet renewal", FLEET + "\n\nFirst contact");
        long lOffice = addThroughList(list, "Office move", OFFICE);

        assertEquals(setOf(lFleet, lOffice), rows(list));
        Cursor c = TasksTest.query("SELECT specialType, note, startTimestamp FROM tasks WHERE autoid=?", Long.toString(lFleet));
        assertTrue(c.moveToFirst());
        // A specialType of 2 is what the test expects an opportunity saved through Add to carry.
        assertEquals(2, c.getInt(0));
        // The fields are parsed before the cursor is closed, because the call reads the cursor's
        // values.
        ClSqlDatabase.OpportunityFields fields = App.DB.parseOpporuntiyFields(c.getLong(2), c.getString(1));
        assertEquals(TasksTest.untimed(0), c.getLong(2));
        c.close();
        assertEquals(40, fields.Probability);
        assertEquals("12000", fields.ProductTotalString);
        assertEquals("Proposal", fields.Stage);
        assertEquals("First contact", fields.Note);
    }

    @Test
    public void rowOpensTheOpportunityViewAndItsEditSaves()
    {
        long lTask = insertTask("Buy stamps", "Second class");
        long lFleet = insertTask("Fleet renewal", FLEET + "\n\nFirst contact");
        OpportunityListActivity list = openFromMainMenu();
        ListView listView = (ListView)list.findViewById(android.R.id.list);
        // Only one row shows because "Buy stamps" is left out, so position 0 is the Fleet record,
        // whose id is passed to the click.
        assertEquals(1, listView.getAdapter().getCount());
        listView.performItemClick(null, 0, lFleet);
        idle();

        OpportunityViewActivity view = startNext(list, OpportunityViewActivity.class);
        // The view screen takes the task's autoid from the last segment of its intent data.
        assertEquals(lFleet, Long.parseLong(view.getIntent().getData().getLastPathSegment()));
        assertTrue(((TextView)view.findViewById(R.id.textViewOpportunityProbabilty)).getText().toString().contains("40"));
        assertTrue(((TextView)view.findViewById(R.id.textViewOpportunityTotal)).getText().toString().contains("12000"));
        assertEquals("Proposal", ((TextView)view.findViewById(R.id.textViewOpportunityStage)).getText().toString());
        assertTrue(((TextView)view.findViewById(R.id.textViewOpportunityEstimateCloseDate)).getText().toString().length() > 0);

        click(view, TitleBarHelper.TITLEBAR_EDIT);
        OpportunityEditActivity edit = startNext(view, OpportunityEditActivity.class);
        ((EditText)edit.findViewById(R.id.task_subject)).setText("Fleet renewal 2");
        EditText note = (EditText)edit.findViewById(R.id.task_note);
        // The edit screen shows only the free note, not the field lines; the fields must still
        // come back intact after the save that finishing the screen triggers.
        assertEquals("First contact", note.getText().toString());
        note.setText("Sent the quote");
        edit.finish();
        idle();

        Cursor c = TasksTest.query("SELECT subject, note, specialType FROM tasks WHERE autoid=?", Long.toString(lFleet));
        assertTrue(c.moveToFirst());
        assertEquals("Fleet renewal 2", c.getString(0));
        // Zero is passed as the timestamp because only the note's fields are checked here.
        ClSqlDatabase.OpportunityFields fields = App.DB.parseOpporuntiyFields(0, c.getString(1));
        assertEquals(2, c.getInt(2));
        c.close();
        assertEquals(40, fields.Probability);
        assertEquals("12000", fields.ProductTotalString);
        assertEquals("Proposal", fields.Stage);
        assertEquals("Sent the quote", fields.Note);
        assertTrue(lTask > 0);
    }

    @Test
    public void taskListStillListsTheTasks()
    {
        long lTask = insertTask("Buy stamps", "Second class");
        long lFleet = insertTask("Fleet renewal", FLEET);
        openFromMainMenu();     // marks the records as opportunities or not

        // The task list is started directly, not from the main menu, and must still list every
        // task, opportunities included.
        TasksListActivity tasks = Robolectric.buildActivity(TasksListActivity.class, TasksListActivity.getLaunchIntent(m_context)).setup().get();
        idle();
        assertEquals(m_context.getString(R.string.app_name_tasks2), title(tasks));
        // As before: every task, opportunities too.
        assertEquals(setOf(lTask, lFleet), rows(tasks));
        click(tasks, TitleBarHelper.TITLEBAR_ADD);
        // Add from the task list must open the plain task editor, not OpportunityEditActivity.
        assertEquals("com.zaldanix.clusbsync.activities.tasks.TaskActivity", shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());
    }
}
