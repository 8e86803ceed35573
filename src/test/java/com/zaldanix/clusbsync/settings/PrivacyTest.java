/*
 * Exercises the privacy screen together with the today list. Tasks are inserted straight into
 * App.DB, dated today at noon UTC and flagged private or not. The screen's buttons, dialogs and
 * check boxes are driven with the main looper idled after each step, and results are read from
 * preferences, the today list's adapter or the database file. Passwords go through enterPassword,
 * the unlock grid through tapCell, and list checks through waitForList, which polls until an
 * expected name appears. The encryption test also reads the first bytes of the database file to
 * tell an encrypted file from a plain SQLite one.
 */
package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.activities.settings.PrivateOptionsActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;
import com.zaldanix.clusbsync.dialogs.UnlockDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Privacy: a password set on the privacy screen hides private records; showing them asks for it
 * and refuses a wrong one. The database is encrypted and decrypted from the same screen and keeps
 * its records.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest extends ProgramTest
{
	@Test
	public void privacyPasswordHidesPrivateRecordsAndUnlockRefusesAWrongOne() throws Exception
	{
		// Only Salary review is private, so it must disappear once private records are hidden,
		// while Buy milk stays visible.
		addTask("Salary review", true);
		addTask("Buy milk", false);

		// Set the password and hide private records on the privacy screen
		ActivityController<PrivateOptionsActivity> privacy = Robolectric.buildActivity(PrivateOptionsActivity.class, new Intent(m_context, PrivateOptionsActivity.class)).setup();
		privacy.get().findViewById(R.id.SettingsClickablePrivacyPassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A new password is typed into both fields, as the set-password dialog asks for it twice.
		enterPassword("rosebud", true);
		assertEquals("rosebud", App.getPrefStr("privatePassword", ""));
		((SettingsCheckBox)privacy.get().findViewById(R.id.CheckBoxHideRecords)).setChecked(true);
		privacy.pause().stop().destroy();
		assertEquals(1L, App.getPrefLong("hidePrivate", 0));

		// The today view hides the private task
		ActivityController<TodayListActivity> today = Robolectric.buildActivity(TodayListActivity.class, new Intent(m_context, TodayListActivity.class)).setup();
		// Waiting for Buy milk makes sure the list has loaded before the private task's absence is
		// asserted.
		List<String> names = waitForList(today.get(), "Buy milk");
		assertFalse(names.toString(), names.contains("Salary review"));

		// Showing private records asks for the password and refuses a wrong one
		shadowOf(today.get()).clickMenuItem(R.id.item_menu_showprivate);
		shadowOf(Looper.getMainLooper()).idle();
		// A wrong password is typed once; the list must still leave the private task out.
		enterPassword("guess", false);
		names = waitForList(today.get(), "Buy milk");
		assertFalse(names.toString(), names.contains("Salary review"));

		shadowOf(today.get()).clickMenuItem(R.id.item_menu_showprivate);
		shadowOf(Looper.getMainLooper()).idle();
		// With the right password, the private task must come back into the list.
		enterPassword("rosebud", false);
		names = waitForList(today.get(), "Salary review");
		assertTrue(names.toString(), names.contains("Salary review"));
	}

	@Test
	public void databaseIsEncryptedAndDecryptedFromThePrivacyScreen() throws Exception
	{
		// The task is not private; it only has to survive encryption and decryption.
		addTask("Quarterly figures", false);

		ActivityController<PrivateOptionsActivity> privacy = Robolectric.buildActivity(PrivateOptionsActivity.class, new Intent(m_context, PrivateOptionsActivity.class)).setup();
		((SettingsCheckBox)privacy.get().findViewById(R.id.CheckBoxEncryptDatabase)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		// The warning, then the choice of password or code, then the password
		clickButton(ShadowDialog.getLatestDialog(), m_context.getString(R.string.ok));
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Setting the encryption password takes it in both fields.
		enterPassword("opensesame", true);
		assertTrue("the database is encrypted", waitFor(() -> App.DB != null && App.DB.mOpenValidDb && App.DB.isEncrypted()));
		// A plain database file starts with the SQLite header text; an encrypted one must not.
		assertFalse("the file is no plain SQLite file", startsWithSQLiteHeader(databaseFile()));
		assertEquals(1, taskCount("Quarterly figures"));

		// Decrypt with the same password
		((SettingsCheckBox)privacy.get().findViewById(R.id.CheckBoxEncryptDatabase)).setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		// Decrypting asks for the existing password only once.
		enterPassword("opensesame", false);
		assertTrue("the database is decrypted", waitFor(() -> App.DB != null && App.DB.mOpenValidDb && !App.DB.isEncrypted()));
		assertTrue("the file is a plain SQLite file again", startsWithSQLiteHeader(databaseFile()));
		assertEquals(1, taskCount("Quarterly figures"));
		privacy.pause().stop().destroy();
	}

	@Test
	public void aWrongPasswordDoesNotRemoveThePrivacyPassword()
	{
		// Mode 0 with a stored password makes the password button open a PasswordDialog straight
		// away, which enterPassword casts and fills once.
		App.setPrefLong("privacyUnlockMode", 0);
		App.setPrefStr("privatePassword", "rosebud");
		ActivityController<PrivateOptionsActivity> privacy = Robolectric.buildActivity(PrivateOptionsActivity.class, new Intent(m_context, PrivateOptionsActivity.class)).setup();
		privacy.get().findViewById(R.id.SettingsClickablePrivacyPassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		enterPassword("breakpass", false);
		assertEquals("rosebud", App.getPrefStr("privatePassword", ""));
		privacy.pause().stop().destroy();
	}

	@Test
	public void wrongUnlockCodesDoNotRemoveThePrivacyCode()
	{
		// Mode 1 makes the same button open the UnlockDialog grid instead.
		App.setPrefLong("privacyUnlockMode", 1);
		App.setPrefStr("privatePassword", "0,0 0,1 0,2");
		ActivityController<PrivateOptionsActivity> privacy = Robolectric.buildActivity(PrivateOptionsActivity.class, new Intent(m_context, PrivateOptionsActivity.class)).setup();
		privacy.get().findViewById(R.id.SettingsClickablePrivacyPassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Nine wrong codes of one cell each: {row, column}
		UnlockDialog dialog = (UnlockDialog)ShadowDialog.getLatestDialog();
		// Each tap is sent as a whole code of a single cell; after all nine, the stored value must
		// be unchanged.
		for(int[] cell : new int[][] {{0, 1}, {2, 0}, {0, 2}, {0, 1}, {1, 1}, {2, 0}, {0, 1}, {2, 0}, {2, 0}})
			tapCell(dialog, cell[0], cell[1]);
		assertEquals("0,0 0,1 0,2", App.getPrefStr("privatePassword", ""));
		privacy.pause().stop().destroy();
	}

	/** Taps one cell of the unlock code as a whole code. */
	private static void tapCell(UnlockDialog dialog, int iRow, int iColumn)
	{
		// The cells are squares a third of the shorter side, centred across the width and starting
		// at the top edge. For a 320 by 300 control the side is 100 and the grid starts 10 across,
		// so row 2, column 0 is tapped at x 60, y 250.
		UnlockControl control = (UnlockControl)dialog.findViewById(R.id.UnlockControlMain);
		int iSide = Math.min(control.getWidth(), control.getHeight()) / 3;
		float x = (control.getWidth() - iSide * 3) / 2 + iColumn * iSide + iSide / 2f, y = iRow * iSide + iSide / 2f;
		long lNow = SystemClock.uptimeMillis();
		// A down and an up at the same spot and time make one tap; idling then runs whatever the
		// tap posts.
		control.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, x, y, 0));
		control.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enterPassword(String sPassword, boolean bTwice)
	{
		// The latest dialog must be a PasswordDialog. bTwice also fills the re-enter field, as
		// setting a new password needs; unlocking or decrypting fills only the first field.
		PasswordDialog dialog = (PasswordDialog)ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.EditTextPassword)).setText(sPassword);
		if(bTwice)
			((EditText)dialog.findViewById(R.id.EditTextReenterPassword)).setText(sPassword);
		dialog.findViewById(R.id.ButtonOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickButton(Dialog dialog, String sText)
	{
		// The button is looked up by its caption across the dialog's whole view tree, so this
		// works whatever dialog class shows it; with no such button, findButton gives null.
		Button button = findButton(dialog.getWindow().getDecorView(), sText);
		button.performClick();
	}

	private static Button findButton(View view, String sText)
	{
		// contentEquals compares the caption as a CharSequence, so styled text matches by its
		// characters. The search is depth first and returns the first match.
		if(view instanceof Button && sText.contentEquals(((Button)view).getText()))
			return (Button)view;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				Button button = findButton(((ViewGroup)view).getChildAt(i), sText);
				if(button != null)
					return button;
			}
		return null;
	}

	private static List<String> waitForList(TodayListActivity activity, String sExpected) throws Exception
	{
		// Polls up to 100 times, 100 ms apart, collecting the sName of each Record in the adapter
		// and skipping other items. It stops once sExpected is listed; otherwise it returns the
		// last collection for the caller to assert on.
		ListView list = (ListView)activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			names.clear();
			ListAdapter adapter = list.getAdapter();
			for(int j = 0; adapter != null && j < adapter.getCount(); j++)
				if(adapter.getItem(j) instanceof Record)
					names.add(((Record)adapter.getItem(j)).sName);
			if(names.contains(sExpected))
				break;
			Thread.sleep(100);
		}
		return names;
	}

	private File databaseFile()
	{
		return new File(ClSqlDatabase.getFullDatabasePath(m_context));
	}

	private static boolean startsWithSQLiteHeader(File file) throws Exception
	{
		// The SQLite file header starts with the 15 characters SQLite format 3. A file that yields
		// fewer bytes counts as not plain SQLite.
		byte[] header = new byte[15];
		try(FileInputStream in = new FileInputStream(file))
		{
			if(in.read(header) != 15)
				return false;
		}
		// ISO-8859-1 maps each byte to one character, so the comparison is byte for byte.
		return new String(header, "ISO-8859-1").equals("SQLite format 3");
	}

	private static int taskCount(String sSubject)
	{
		// Counts exact subject matches through an _id-only query and closes the cursor before
		// returning.
		Cursor cursor = App.DB.getTasks(new String[]{"_id"}, "subject=?", new String[]{sSubject}, null);
		int iCount = cursor.getCount();
		cursor.close();
		return iCount;
	}

	private static void addTask(String sSubject, boolean bPrivate)
	{
		// The task is dated at today's local year, month and day, 12:00 UTC. utc.clear() first
		// zeroes the milliseconds and every other field, which set() would otherwise leave at the
		// current time.
		Calendar local = Calendar.getInstance();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		values.put("startTimestamp", utc.getTimeInMillis());
		// The private column takes 1 for a private task and 0 otherwise.
		values.put("private", bPrivate ? 1 : 0);
		assertTrue(App.DB.insertTask(values) > 0);
	}
}
