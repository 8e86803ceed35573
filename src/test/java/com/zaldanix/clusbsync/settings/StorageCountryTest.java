/*
 * Checks settings that must outlive the screen that changes them. Moving the database to the
 * external files folder from the logging screen keeps a memo and a committed preference. Log lines
 * written after such a move land in the log file at the new location. A country chosen in the
 * general options stays selected after the screen is reopened, including after one reopening with
 * no change. Each test closes the screen with pause, stop and destroy before checking.
 */
package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.GeneralOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.LoggingSettingsActivity;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The storage location move on the logging screen, and the country of the general options. */
@RunWith(RobolectricTestRunner.class)
public class StorageCountryTest extends ProgramTest
{
	@Test
	public void storageMoveKeepsRecordsAndSettings()
	{
		ContentValues values = new ContentValues();
		values.put(Memos.Fields.SUBJECT, "Kept through the move");
		App.DB.insertMemo(values);
		App.setPrefStr("cloudSyncUrl", "http://127.0.0.1:8080/");
		// Committed before the move, so the read after it checks the value carried with the moved
		// database.
		App.DB.checkCommitPrefs(true);
		String sBefore = App.getStorageLocation(m_context);

		// The program starts on the app's own storage; the user picks the external files folder (option 1)
		ActivityController<LoggingSettingsActivity> logging = Robolectric.buildActivity(LoggingSettingsActivity.class, new Intent(m_context, LoggingSettingsActivity.class)).setup();
		((SettingsSpinner)logging.get().findViewById(R.id.SpinnerDBStorageLocation)).setOption(1);
		idle();
		logging.pause().stop().destroy();

		// Only a change of location is asserted; then App.DB must be open again and find exactly
		// one memo with this subject.
		assertNotEquals(sBefore, App.getStorageLocation(m_context));
		assertNotNull(App.DB);
		Cursor cursor = App.DB.getMemos(Memos.Fields.FIELDS_ALL, Memos.Fields.SUBJECT + "=?", new String[] {"Kept through the move"}, null, (String)null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		assertEquals("http://127.0.0.1:8080/", App.getPrefStr("cloudSyncUrl"));
	}

	@Test
	public void logLinesAfterAStorageMoveGoToTheNewFolder() throws Exception
	{
		App.enableLogging(true);
		// The log file's path is kept in a static: start from this test's folder
		Log.init(m_context, true);
		ActivityController<LoggingSettingsActivity> logging = Robolectric.buildActivity(LoggingSettingsActivity.class, new Intent(m_context, LoggingSettingsActivity.class)).setup();
		((SettingsSpinner)logging.get().findViewById(R.id.SpinnerDBStorageLocation)).setOption(1);
		idle();
		logging.pause().stop().destroy();

		Log.d("StorageCountryTest", "after the move");
		// The path is asked for after the move, so the file read is the one at the new location.
		String sLog = new String(Files.readAllBytes(new File(App.getStorageFileLog()).toPath()), StandardCharsets.UTF_8);
		assertTrue(sLog.contains("after the move"));
	}

	@Test
	public void chosenCountrySurvivesLeavingAndReopeningGeneralOptions()
	{
		ActivityController<GeneralOptionsActivity> general = open();
		((SettingsSpinner)general.get().findViewById(R.id.SpinnerCountry)).setOptionByObject("FR");
		general.pause().stop().destroy();

		// Opened and left untouched, then opened again: the choice stands
		open().pause().stop().destroy();
		general = open();
		// Checked both in the reopened spinner and, after the last close, in App.getCountryCode,
		// so an untouched screen must not reset the stored code.
		assertEquals("FR", ((SettingsSpinner)general.get().findViewById(R.id.SpinnerCountry)).getSelectedItemObject().toString());
		general.pause().stop().destroy();
		assertEquals("FR", App.getCountryCode());
	}

	/**
	 * Builds the screen and idles so anything it posts while loading has run before the caller
	 * reads or sets the spinner.
	 */
	private ActivityController<GeneralOptionsActivity> open()
	{
		ActivityController<GeneralOptionsActivity> general = Robolectric.buildActivity(GeneralOptionsActivity.class, new Intent(m_context, GeneralOptionsActivity.class)).setup();
		idle();
		return general;
	}
}
