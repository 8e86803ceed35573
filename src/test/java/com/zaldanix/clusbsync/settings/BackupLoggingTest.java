/*
 * Drives the logging and support screen under Robolectric: it taps the screen's controls, idles
 * the main looper so each click's dialog or intent appears, then reads the results from the
 * database, the backups folder or the shared file. The first test writes a backup, changes the
 * records, restores, and checks the records are back as they were at backup time. The other tests
 * call BackupHelper directly, cut a backup short, or pack the log for e-mail. The private helpers
 * resolve the file a share intent points at, list a zip's entry names, and count or add tasks
 * through App.DB.
 */
package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.LoggingSettingsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.dialogs.BackupDialog;
import com.zaldanix.clusbsync.dialogs.RestoreBackupDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The logging and support screen: a backup is written (and offered for e-mail), a backup is
 * restored with the records it held, and the log is written and packed for e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupLoggingTest extends ProgramTest
{
	/**
	 * The records at backup time are Renew passport and Book flights. After the later changes the
	 * database holds Renew passport and Cancel the newspaper, so the restore must bring the counts
	 * back to 1, 1 and 0.
	 */
	@Test
	public void backupIsWrittenAndRestoredWithTheSameRecords() throws Exception
	{
		addTask("Renew passport");
		addTask("Book flights");

		// Backup from the screen, to e-mail: a zip holding the database, handed to a share intent
		ActivityController<LoggingSettingsActivity> screen = Robolectric.buildActivity(LoggingSettingsActivity.class, new Intent(m_context, LoggingSettingsActivity.class)).setup();
		screen.get().findViewById(R.id.SettingsClickableBackupDB).performClick();
		// Idling the main looper runs the click's posted work, so the backup dialog is the latest
		// dialog when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		BackupDialog backup = (BackupDialog)ShadowDialog.getLatestDialog();
		backup.findViewById(R.id.buttonOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The backup is taken from the share intent the screen starts, not from a known path, so
		// sharedFile must turn either a file uri or a content uri back into the file.
		File zip = sharedFile(shadowOf(screen.get()).getNextStartedActivity());
		assertTrue("the backup zip is written", zip.isFile());
		// Entry names are compared without folders, because zipEntryNames keeps only the last path
		// part.
		assertTrue("the backup holds the database", zipEntryNames(new FileInputStream(zip)).contains(App.getBaseDatabaseNameNoExtension(m_context) + ".db"));

		// The program's own backup (made before syncs), then the records change
		assertTrue(BackupHelper.backupDatabase(m_context) || !BackupHelper.getBackupFiles(m_context).isEmpty());
		addTask("Cancel the newspaper");
		// Deleting through the tasks content uri removes the row, so only the restored backup can
		// bring it back.
		App.DB.delete(Uri.parse("content://com.zaldanix.clusb/tasks"), "subject=?", new String[]{"Book flights"});
		assertEquals(0, taskCount("Book flights"));

		// Restore from the screen: no persistent folder, then the backup list
		screen.get().findViewById(R.id.SettingsClickableRestoreBackup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The folder question is answered only if an AlertDialog came up; otherwise the latest
		// dialog is already the backup list and is cast directly.
		if(dialog instanceof AlertDialog)
		{
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		RestoreBackupDialog restore = (RestoreBackupDialog)dialog;
		restore.findViewById(R.id.buttonOK).performClick();
		// Each condition checks App.DB for null first, because the database is closed and reopened
		// while the backup is put in place.
		assertTrue("the restore reopens the database", waitFor(() -> App.DB != null && App.DB.mOpenValidDb));
		assertTrue("the restored database holds the records of the backup", waitFor(() -> App.DB != null && taskCount("Book flights") == 1));
		assertEquals(1, taskCount("Renew passport"));
		assertEquals(0, taskCount("Cancel the newspaper"));
		screen.pause().stop().destroy();
	}

	@Test
	public void backupWithoutPersistentFolderReportsTheZipItWrote() throws Exception
	{
		// Given a file name, the backup is written into the backups folder under that name, which
		// the next line reads back.
		assertTrue("the backup reports success", BackupHelper.backupDatabase(m_context, "manual_check.zip"));
		assertTrue(zipEntryNames(new FileInputStream(App.getStorageLocationBackups(m_context) + "manual_check.zip")).contains(App.getBaseDatabaseNameNoExtension(m_context) + ".db"));
	}

	@Test
	public void restoreOfABackupCutShortFails() throws Exception
	{
		// Two hundred tasks give the database, and so the zip, enough bytes that cutting it in
		// half leaves the database entry incomplete.
		for(int i = 0; i < 200; i++)
			addTask("Task number " + i);
		BackupHelper.backupDatabase(m_context, "manual_cut.zip");
		byte[] zip = Files.readAllBytes(new File(App.getStorageLocationBackups(m_context) + "manual_cut.zip").toPath());

		// A download that stopped half way: the database entry ends early
		App.closeDatabase();
		// Arrays.copyOf keeps the first half of the bytes, rounded down: a 9,001-byte zip becomes
		// its first 4,500 bytes.
		assertFalse("a partial database is no restore", BackupHelper.restoreBackupFromZip(m_context, new ByteArrayInputStream(Arrays.copyOf(zip, zip.length / 2))));
		// The database was closed before the restore, so App.DB stays null when the partial
		// restore is refused.
		assertNull("the program is not started on the partial database", App.DB);
	}

	@Test
	public void logIsWrittenAndPackedForEmail() throws Exception
	{
		ActivityController<LoggingSettingsActivity> screen = Robolectric.buildActivity(LoggingSettingsActivity.class, new Intent(m_context, LoggingSettingsActivity.class)).setup();
		((SettingsCheckBox)screen.get().findViewById(R.id.CheckBoxLogging)).setChecked(true);
		// The looper is idled so the logging switch takes effect before the log line is written.
		shadowOf(Looper.getMainLooper()).idle();
		Log.d("BackupLoggingTest", "a line for the support log");

		// Asked whether to send the log (with or without the database): send it
		screen.get().findViewById(R.id.SettingsClickableEmailLog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The No button is pressed; the packed zip is then checked only for an entry whose name
		// contains log.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent send = null;
		// The intent is awaited for up to 100 rounds, 100 ms apart, about ten seconds in all. Each
		// round looks on both the screen and the application, so the intent is found whichever
		// context starts it.
		for(int i = 0; i < 100 && send == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			send = shadowOf(screen.get()).getNextStartedActivity();
			if(send == null)
				send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if(send == null)
				Thread.sleep(100);
		}
		assertNotNull("the log is handed to an e-mail intent", send);
		File packed = sharedFile(send);
		assertTrue("the packed log is written", packed.isFile() && packed.length() > 0);
		List<String> entries = zipEntryNames(new FileInputStream(packed));
		// Names are lowercased first, so an entry such as Log.txt also matches.
		assertTrue(entries.toString(), entries.stream().anyMatch(s -> s.toLowerCase().contains("log")));
		screen.pause().stop().destroy();
	}

	/** The file a share intent (or a chooser around it) carries. */
	private File sharedFile(Intent intent)
	{
		assertNotNull("a share intent is started", intent);
		// A chooser wraps the real send intent in EXTRA_INTENT, so that intent is unwrapped first.
		if(Intent.ACTION_CHOOSER.equals(intent.getAction()))
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A single file comes as one EXTRA_STREAM uri; several come as a list, of which only the
		// first is checked.
		if(uri == null)
		{
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			uri = uris != null && !uris.isEmpty() ? uris.get(0) : null;
		}
		assertNotNull("the share intent carries a file", uri);
		if("file".equals(uri.getScheme()))
			return new File(uri.getPath());
		// A FileProvider uri: its last segment is the file name under the app's storage
		String sName = uri.getLastPathSegment();
		// The three roots are the parent of the storage location, the external files folder and
		// the app's data folder. The first root holding a file of that name wins, and a null root
		// yields nothing through findFiles.
		for(File root: new File[]{new File(App.getStorageLocation(m_context)).getParentFile(), m_context.getExternalFilesDir(""), m_context.getFilesDir().getParentFile()})
		{
			File[] found = findFiles(root, sName);
			if(found.length > 0)
				return found[0];
		}
		// Reached only when no root holds a file named like the uri's last segment.
		throw new AssertionError("the shared file " + uri + " exists");
	}

	/**
	 * Walks dir depth first and gathers every file named sName at any depth. A null dir, or one
	 * whose listing returns null, gives an empty array.
	 */
	private static File[] findFiles(File dir, String sName)
	{
		List<File> result = new ArrayList<File>();
		File[] files = dir == null ? null : dir.listFiles();
		if(files != null)
			for(File f: files)
			{
				if(f.isDirectory())
					for(File g: findFiles(f, sName))
						result.add(g);
				else if(f.getName().equals(sName))
					result.add(f);
			}
		return result.toArray(new File[0]);
	}

	/**
	 * Reads the entries in order and returns each name without its folders, so backup/app.db
	 * becomes app.db. Closing the ZipInputStream also closes in.
	 */
	private static List<String> zipEntryNames(InputStream in) throws Exception
	{
		List<String> names = new ArrayList<String>();
		try(ZipInputStream zip = new ZipInputStream(in))
		{
			for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
				names.add(new File(entry.getName()).getName());
		}
		return names;
	}

	/**
	 * Counts tasks whose subject equals sSubject exactly, fetching only the _id column, and closes
	 * the cursor before returning.
	 */
	private static int taskCount(String sSubject)
	{
		Cursor cursor = App.DB.getTasks(new String[]{"_id"}, "subject=?", new String[]{sSubject}, null);
		int iCount = cursor.getCount();
		cursor.close();
		return iCount;
	}

	/**
	 * Inserts a task with only a subject; a positive result from insertTask is taken as success.
	 */
	private static void addTask(String sSubject)
	{
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		assertTrue(App.DB.insertTask(values) > 0);
	}
}
