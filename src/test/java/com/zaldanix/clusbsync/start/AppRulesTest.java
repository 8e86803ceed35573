/*
 * Tests rules App keeps with no screen in between: preference defaults and the preferences still
 * readable while the database is closed, where the storage folders sit and how a move between
 * internal and external storage carries the database, the delete confirmation for a contact, and
 * completing a one-off task versus a daily one. Several tests commit, close and reinitialize the
 * database in turn, so the order of those calls inside a test matters.
 */
package com.zaldanix.clusbsync.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules App itself holds: preference defaults and copies, storage folders, delete and complete. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest extends ProgramTest
{
    @Test
    public void prefDefaultsAndTheCopiesKeptOutsideTheDatabase()
    {
        // An unset preference answers its default, an explicit default wins over none
        assertEquals(60000L, App.getPrefLong("calendarAlarmInsistentInterval"));
        // Keys with built-in defaults answer them when unset; an unknown key answers the default
        // passed in, or 0 when none is passed.
        assertEquals(12L, App.getPrefLong("todayShowOptionsPastDue"));
        assertEquals(7L, App.getPrefLong("neverSetAnywhere", 7L));
        assertEquals(0L, App.getPrefLong("neverSetAnywhere"));

        // Settings the alarms and the start need are still readable while the database is closed
        App.setPrefLong("syncType", 5);
        App.setPrefLong("snoozeTime", 15);
        App.DB.checkCommitPrefs(true);
        // Closed after the commit, so only the getters taking a context can answer; syncType reads
        // 5, not the 8 passed as default.
        App.closeDatabase();
        assertEquals(5L, App.getPrefLong(m_context, "syncType", 8));
        assertEquals(15L, App.getPrefLong(m_context, "snoozeTime", 0));
        // ... and other settings answer the default given
        assertEquals(3L, App.getPrefLong(m_context, "calendarColorsLight", 3));

        // The map source chosen in the options is in force again after a restart
        App.initialize(m_context);
        App.setPrefLong("mapSource", PlacesAutocomplete.MAPSOURCE_OPENSTREETMAP);
        App.DB.checkCommitPrefs(true);
        App.closeDatabase();
        // The static is set to the other source while the database is closed, so OPENSTREETMAP
        // after initialize can only come from the stored preference.
        PlacesAutocomplete.MAPSOURCE = PlacesAutocomplete.MAPSOURCE_GOOGLE;
        App.initialize(m_context);
        assertEquals(PlacesAutocomplete.MAPSOURCE_OPENSTREETMAP, PlacesAutocomplete.MAPSOURCE);

        // Device-local settings live beside the database, not in it
        App.setLocalSetting(m_context, "lastDeviceTimezone", "Europe/Paris");
        assertEquals("Europe/Paris", App.getLocalSetting(m_context, "lastDeviceTimezone", ""));
    }

    @Test
    public void storageFoldersAreTheAppsOwnAndMoveWithTheDatabase()
    {
        String local = App.getStorageLocation(m_context);
        assertEquals(m_context.getFilesDir().getPath() + "/" + App.getAppFolderName(m_context), local);
        assertTrue(new File(App.getStorageFileDb(m_context)).exists());
        for (String folder : new String[] {App.getStorageLocationPictures(m_context), App.getStorageLocationBackups(m_context),
            App.getStorageLocationLog(m_context), App.getStorageLocationAttachments(m_context)})
        {
            // Every derived folder lies under the storage location and already exists as a
            // directory, so a move must carry or recreate all four.
            assertTrue(folder, folder.startsWith(local));
            assertTrue(folder, new File(folder).isDirectory());
        }
        // The alarm database stays in internal storage whatever the choice
        assertTrue(App.getStorageFileAlarmDb(m_context).startsWith(m_context.getFilesDir().getPath()));

        ContentValues contact = new ContentValues();
        contact.put("firstName", "Moved");
        App.DB.insertContact(contact);

        // Moving to the external folder moves the database and opens it there
        App.moveAppToSDCardStorage(m_context);
        String external = App.getStorageLocation(m_context);
        assertTrue(external, external.startsWith(m_context.getExternalFilesDir(null).getPath()));
        assertTrue(new File(App.getStorageFileDb(m_context)).exists());
        assertNotNull(App.DB);
        // The contact inserted before the move is counted again after it, showing the database
        // contents moved and App.DB reopened at the new path.
        assertEquals(1, App.DB.getRecordCount("contacts", "firstName = ?", new String[] {"Moved"}));

        App.moveAppToLocalStorage(m_context);
        // Moving back restores exactly the original path, not just some internal one.
        assertEquals(local, App.getStorageLocation(m_context));
        assertEquals(1, App.DB.getRecordCount("contacts", "firstName = ?", new String[] {"Moved"}));
    }

    @Test
    public void deleteAsksFirstAndDeletesOnlyOnYes()
    {
        ContentValues contact = new ContentValues();
        contact.put("firstName", "Ann");
        contact.put("lastName", "Lee");
        contact.put("fullName", "Ann Lee");
        long lID = App.DB.insertContact(contact);
        DejaLink activity = Robolectric.buildActivity(DejaLink.class).setup().get();
        idle();
        // -100 matches no DialogInterface button code, so it staying unchanged shows the callback
        // was not called.
        final AtomicInteger result = new AtomicInteger(-100);

        App.deleteContactConfirm(activity, lID, iResult -> result.set(iResult));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt names the contact by its fullName.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Ann Lee"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, App.DB.getRecordCount("contacts", "firstName = ?", new String[] {"Ann"}));
        // The negative button leaves the contact in place and never calls the callback.
        assertEquals(-100, result.get());

        App.deleteContactConfirm(activity, lID, iResult -> result.set(iResult));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The check adds clxdeleted = 0, so a row kept but flagged deleted also counts as deleted;
        // the callback receives BUTTON_POSITIVE.
        assertEquals(0, App.DB.getRecordCount("contacts", "firstName = ? AND clxdeleted = 0", new String[] {"Ann"}));
        assertEquals(DialogInterface.BUTTON_POSITIVE, result.get());
    }

    @Test
    public void completingATaskFollowsItsRecurrence()
    {
        long lDue = 1741564800000L;  // 2025-03-10 00:00 UTC
        ContentValues once = new ContentValues();
        once.put("subject", "File taxes");
        once.put("startTimestamp", lDue);
        long lOnce = App.DB.insertTask(once);
        ContentValues daily = new ContentValues();
        daily.put("subject", "Water plants");
        daily.put("startTimestamp", lDue);
        daily.put("rrule", "RRULE:FREQ=DAILY;INTERVAL=1");  // as RecurringHelper writes it
        daily.put("recurrenceStartDate", lDue);
        long lDaily = App.DB.insertTask(daily);

        App.completeTask(m_context, lOnce, true, null);
        // The task without a rule is simply marked completed = 1.
        assertEquals(1, App.DB.getRecordCount("tasks", "subject = ? AND completed = 1", new String[] {"File taxes"}));

        // A recurring task stays open and comes due on its next day
        App.completeTask(m_context, lDaily, true, null);
        // Only a later start than lDue is required, not a start exactly one day later.
        assertEquals(1, App.DB.getRecordCount("tasks", "subject = ? AND completed = 0 AND startTimestamp > ?",
            new String[] {"Water plants", Long.toString(lDue)}));
    }
}
