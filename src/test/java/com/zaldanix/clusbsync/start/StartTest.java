/*
 * Drives the main activity DejaLink under Robolectric from its launch intent and checks what each
 * kind of start does. A fresh install creates the database and forwards to the setup wizard, while
 * a set-up install shows the icon grid, and every icon must start its screen, open its dialog,
 * request a permission or exit. The landscape menu must show the live record counts, a Sync now
 * shortcut must lead to the cloud sync service, and VIEW intents must import a calendar file or
 * restore a backup zip. Most tests first call installedAndSetUp so the wizard is skipped. Each
 * test builds activities with setup() and lets queued main-thread work run before reading views,
 * started intents or dialogs.
 */
package com.zaldanix.clusbsync.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.other.SyncNowActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeActivity;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.sync.CloudSyncService;

import com.zaldanix.clusbsync.helpers.BackupHelper;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start (DejaLinkApp, App.initialize, DejaLink): first run, the main menu, the record
 * counts and the vCal/iCal VIEW import.
 */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class StartTest extends ProgramTest
{
    private Intent launchIntent()
    {
        // Asks the package manager for this package's launcher entry, so the activity starts with
        // the same intent a home screen would send.
        return m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName());
    }

    /** Opens the database as the program does and marks the first-sync setup as done. */
    private void installedAndSetUp()
    {
        // App.DB is used two lines down, so App.initialize has to run first.
        App.initialize(m_context);
        // A value of 1 makes DejaLink show the main menu rather than hand over to the wizard, as
        // the first test shows; a fresh install reads 0.
        App.setPrefLong("firstSyncSetup", 1);
        // The first test relies on a commit with true so that preferences can be read back after
        // the database is closed and reopened.
        App.DB.checkCommitPrefs(true);
    }

    @Test
    public void freshInstallCreatesDatabaseAndShowsSetupWizardFirst()
    {
        // Nothing is open before the launch, so everything asserted below was created by the
        // launch itself.
        assertNull(App.DB);
        DejaLink activity = Robolectric.buildActivity(DejaLink.class, launchIntent()).setup().get();
        idle();

        // App.initialize made the database in the app's own storage folder, with its default categories
        assertNotNull(App.DB);
        assertTrue(new File(App.getStorageFileDb(m_context)).exists());
        // Any positive count passes; the exact number of default categories is not fixed by this
        // test.
        assertTrue(App.DB.getRecordCount("categories") > 0);
        // Still 0 after the launch, so the launch alone does not mark setup as done.
        assertEquals(0, App.getPrefLong(m_context, "firstSyncSetup"));

        // On a fresh install the launcher hands over to the setup wizard
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity returns the first activity DejaLink started; here it must be the
        // wizard's welcome page.
        assertNotNull(next);
        assertEquals(WizardWelcomeActivity.class.getName(), next.getComponent().getClassName());

        // Preferences written through App are read back after the database is reopened
        App.setPrefLong("firstSyncSetup", 1);
        App.setPrefStr("cloudSyncUrl", "http://127.0.0.1:8080/");
        App.DB.checkCommitPrefs(true);
        // Closing and then initializing again makes the two asserts below read the preferences
        // after a reopen.
        App.closeDatabase();
        App.initialize(m_context);
        assertEquals(1, App.getPrefLong("firstSyncSetup"));
        assertEquals("http://127.0.0.1:8080/", App.getPrefStr("cloudSyncUrl"));

        // Once set up, the next start shows the main menu and no wizard
        DejaLink second = Robolectric.buildActivity(DejaLink.class, launchIntent()).setup().get();
        idle();
        // Null means this second instance started no other activity, so no wizard.
        assertNull(shadowOf(second).getNextStartedActivity());
        // A non-empty icon grid is taken as proof that the main menu is showing.
        assertTrue(((AbsListView) second.findViewById(R.id.GridViewIcons)).getAdapter().getCount() > 0);
    }

    @Test
    public void everyMainMenuIconOpensItsScreen()
    {
        installedAndSetUp();
        App.setPrefLong("useDejaExpense", 1);
        App.setPrefLong("useDejaJournal", 1);
        DejaLink activity = Robolectric.buildActivity(DejaLink.class, launchIntent()).setup().get();
        idle();

        // Icon id -> the screen it starts ("" = handled otherwise, checked below)
        Map<Long, String> expected = new LinkedHashMap<Long, String>();
        expected.put(11L, "");  // Read Android data: asks for the contacts permission first
        expected.put(2L,  "activities.contacts.ContactsListActivity");
        expected.put(3L,  "activities.events.EventsWeekViewActivity");
        expected.put(4L,  "activities.tasks.TasksListActivity");
        expected.put(5L,  "activities.memos.MemosListActivity");
        expected.put(9L,  "activities.today.TodayListActivity");
        expected.put(16L, "activities.alarms.AlarmAppListActivity");
        expected.put(8L,  "activities.expenses.ExpensesListActivity");
        expected.put(15L, "activities.history.HistoryListActivity");
        expected.put(20L, "activities.opportunities.OpportunityListActivity");
        expected.put(1L,  "");  // Sync: asks for the contacts permission first
        expected.put(6L,  "activities.settings.OptionsListActivity");
        expected.put(7L,  "activities.categories.CategoryListActivity");
        expected.put(17L, "activities.templates.TemplateListActivity");
        expected.put(13L, "activities.wizard.WizardShortcutsActivity");
        expected.put(12L, "activities.wizard.WizardWelcomeActivity");
        expected.put(10L, "dialogs.ReleaseNotesDialog");
        expected.put(21L, "dialogs.PrivacyDialog");
        expected.put(14L, "");  // Exit

        AbsListView grid = (AbsListView) activity.findViewById(R.id.GridViewIcons);
        ListAdapter adapter = grid.getAdapter();
        // Maps each adapter item id to its grid position, because performItemClick needs both; if
        // an id were repeated, only its last position would be kept.
        Map<Long, Integer> positions = new LinkedHashMap<Long, Integer>();
        for (int i = 0; i < adapter.getCount(); i++)
            positions.put(adapter.getItemId(i), i);
        // The ids are compared as sets, so order does not matter, but an icon missing from the
        // grid or an extra one fails the test.
        assertEquals(expected.keySet(), new java.util.HashSet<Long>(positions.keySet()));

        // Holds the request code of the previous permission prompt; starting at -1 lets the first
        // code be 0 or more.
        int lastRequestCode = -1;
        for (Map.Entry<Long, String> entry : expected.entrySet())
        {
            long id = entry.getKey();
            // Cleared before each click so that getLatestDialog can only return a dialog this
            // click opened.
            ShadowDialog.reset();
            // The click is dispatched by position and id to the grid's item click listener, so a
            // null view is enough.
            grid.performItemClick(null, positions.get(id), id);
            idle();
            // Read after every click, even for icons that start nothing, because it removes the
            // intent it returns; a leftover intent therefore never counts for the next icon.
            Intent next = shadowOf(activity).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The expected class is the map value under the package prefix; for the three empty
            // values the name is built but not used.
            String name = "com.zaldanix.clusbsync." + entry.getValue();
            if (id == 1 || id == 11)
            {
                // A new request goes to the system each time
                assertNotNull("icon " + id, shadowOf(activity).getLastRequestedPermission());
                // The code must be strictly larger each time: icon 11 is clicked before icon 1, so
                // icon 1's request must carry a higher code than icon 11's.
                assertTrue("icon " + id, shadowOf(activity).getLastRequestedPermission().requestCode > lastRequestCode);
                lastRequestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
                // Both permission icons must include READ_CONTACTS among the permissions they
                // request.
                assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.READ_CONTACTS));
            }
            else if (id == 14)
                assertTrue(activity.isFinishing());
            else if (id == 10 || id == 21)
                assertEquals("icon " + id, name, dialog.getClass().getName());
            else
            {
                assertNotNull("icon " + id, next);
                assertEquals("icon " + id, name, next.getComponent().getClassName());
            }
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void recordCountsOnTheMenuMatchTheDatabase() throws Exception
    {
        installedAndSetUp();
        for (String name : new String[] {"Ann", "Bob", "Cy"})
        {
            ContentValues contact = new ContentValues();
            contact.put("firstName", name);
            // The third name is stored with clxdeleted 1, so three rows are inserted but only two
            // are live.
            contact.put("clxdeleted", name.equals("Cy") ? 1 : 0);  // a deleted record is not counted
            App.DB.insertContact(contact);
        }
        ContentValues event = new ContentValues();
        event.put("subject", "Lunch");
        event.put("clxdeleted", 0);
        App.DB.insertEvent(event);
        // Confirms the figure the menu must show: three contacts minus one deleted gives 2.
        assertEquals(2, App.DB.getRecordCount("contacts", "clxdeleted = ?", new String[] {"0"}));

        DejaLink activity = Robolectric.buildActivity(DejaLink.class, launchIntent()).setup().get();
        final TextView counts = (TextView) activity.findViewById(R.id.TextViewRecordCounts);
        // The text is read only once the view has become visible; if waitFor reports failure, the
        // test fails.
        assertTrue(waitFor(() -> counts.getVisibility() == View.VISIBLE));
        // Built from the same string resources the screen uses: %1 in contacts_count becomes 2 and
        // %1 in event_count becomes 1, joined by a comma and a space.
        String expected = m_context.getString(R.string.contacts_count).replace("%1", "2") + ", " + m_context.getString(R.string.event_count).replace("%1", "1");
        assertEquals(expected, counts.getText().toString());
    }

    @Test
    @Config(shadows = ShadowActivityDialogs.class)
    public void syncNowShortcutStartsTheSync() throws Exception
    {
        installedAndSetUp();
        // Cloud sync, set up, pointed at a port where nothing listens
        App.setPrefLong("syncType", 8);
        App.setPrefStr("cloudSyncUrl", "http://127.0.0.1:9");
        // The credentials are stored in the form Encrypt.encrypt produces.
        App.setPrefStr("cloudUsername", Encrypt.encrypt("ann@example.org"));
        App.setPrefStr("cloudPassword", Encrypt.encrypt("secret"));
        // (no Android contacts/calendar in the sync: no permission prompt first)
        App.setPrefLong("syncAndroidContactsToPC", 0);
        App.setPrefLong("syncAndroidCalendarToPC", 0);
        App.DB.checkCommitPrefs(true);

        // The "Sync now" shortcut as Shortcuts builds it
        Intent shortcut = null;
        // Searches every shortcut for the one aimed at SyncNowActivity; if several match, the last
        // one wins, and if none match, shortcut stays null.
        for (Shortcuts.ShortcutItem item : Shortcuts.ShortcutItem.getAll(m_context))
            if (SyncNowActivity.class.getName().equals(item.m_cIntent.getComponent().getClassName()))
                shortcut = item.m_cIntent;
        SyncNowActivity syncNow = Robolectric.buildActivity(SyncNowActivity.class, shortcut).setup().get();
        // SyncNowActivity finishes during setup, and the only thing it starts is DejaLink.
        assertTrue(syncNow.isFinishing());
        Intent main = shadowOf(syncNow).getNextStartedActivity();
        assertEquals(DejaLink.class.getName(), main.getComponent().getClassName());

        // DejaLink starts the sync of the chosen type by itself (after its 100 ms delay)
        Robolectric.buildActivity(DejaLink.class, main).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(waitFor(() -> {
            // Each poll takes one started service off the list, so other services are skipped
            // until the cloud sync appears with DejaLink.syncCloud() as its sync reason.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return started != null && CloudSyncService.class.getName().equals(started.getComponent().getClassName())
                && "DejaLink.syncCloud()".equals(started.getStringExtra(CloudSyncService.EXTRA_SYNC_REASON));
        }));
    }

    @Test
    public void openingAnIcsFileByViewImportsItsEvent() throws Exception
    {
        installedAndSetUp();
        // Written to the app's cache folder, so the file URI points at storage the app can read.
        File ics = new File(m_context.getCacheDir(), "meeting.ics");
        try (FileWriter writer = new FileWriter(ics))
        {
            // A minimal iCalendar with CRLF line endings and one UTC event; its SUMMARY and
            // LOCATION are the values the asserts look up.
            writer.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VEVENT\r\n"
                + "UID:test-1@example.com\r\nDTSTART:20250310T140000Z\r\nDTEND:20250310T150000Z\r\n"
                + "SUMMARY:Board meeting\r\nLOCATION:Room 4\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(ics), "text/calendar");
        // Aims at DejaLink explicitly, so no intent resolution is involved; the VIEW action and
        // the text/calendar type are what trigger the import.
        view.setClassName(m_context, DejaLink.class.getName());

        Robolectric.buildActivity(DejaLink.class, view).setup();
        // Exactly one matching row is required, so storing the event twice fails.
        assertTrue(waitFor(() -> App.DB.getRecordCount("calendar", "subject = ?", new String[] {"Board meeting"}) == 1));
        assertEquals(1, App.DB.getRecordCount("calendar", "location = ?", new String[] {"Room 4"}));
    }

    @Test
    public void openingABackupZipByViewRestoresItsRecords() throws Exception
    {
        installedAndSetUp();
        ContentValues cv = new ContentValues();
        cv.put("subject", "Kept in backup");
        App.DB.insertMemo(cv);
        // The backup is taken while only the first memo exists, so its contents are the state the
        // restore must return to.
        BackupHelper.backupDatabase(m_context, "manual_view.zip");
        File zip = new File(App.getStorageLocationBackups(m_context), "manual_view.zip");
        assertTrue(zip.exists());
        cv = new ContentValues();
        cv.put("subject", "Added after backup");
        // This memo exists only in the live database, so after the restore it must be gone.
        App.DB.insertMemo(cv);

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(zip), "application/zip");
        view.setClassName(m_context, DejaLink.class.getName());
        Robolectric.buildActivity(DejaLink.class, view).setup();
        idle();
        // Presses the positive button of the newest alert dialog, the one opened for the zip, to
        // confirm the restore.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The database must be open again after the restore.
        assertNotNull(App.DB);
        assertEquals(1, App.DB.getRecordCount("memos", "subject = ?", new String[] {"Kept in backup"}));
        // A count of 0 shows that the restore replaced the live rows rather than merging with
        // them.
        assertEquals(0, App.DB.getRecordCount("memos", "subject = ?", new String[] {"Added after backup"}));
    }
}
