/*
 * Covers first run and search from the launcher side. The first test follows a tablet-sized fresh
 * install from the launch intent through the welcome, import contacts and tablet mode steps back
 * to the main menu. It checks each step's next intent and the preferences saved along the way. The
 * second test inserts one contact, event, task and memo and searches for a word they share. It
 * then checks the result kinds, a row's click target, the suggestions provider and the debug
 * keyword, with search() building each results screen.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.SearchProvider;
import com.zaldanix.clusbsync.activities.other.DebugOptionsActivity;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardImportContactsActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardTabletModeActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Setup wizard on a fresh install, and search. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class SetupSearchTest extends ProgramTest
{

	/** Fresh install on a tablet: main menu -> welcome (standalone) -> import contacts -> tablet mode -> main menu. */
	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void freshInstallWalksWizardToMainMenu()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The package's launch intent, so DejaLink starts as a first tap from the launcher starts
		// it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		DejaLink main = Robolectric.buildActivity(DejaLink.class, launch).setup().get();
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull("fresh install opens the setup wizard", next);
		// With no setup saved, the first activity started must be the welcome step.
		assertEquals(WizardWelcomeActivity.class.getName(), next.getComponent().getClassName());

		WizardWelcomeActivity welcome = Robolectric.buildActivity(WizardWelcomeActivity.class, next).setup().get();
		((RadioButton) welcome.findViewById(R.id.modeStandalone)).setChecked(true);
		welcome.findViewById(R.id.ButtonNext).performClick();
		idle();
		// The choice is saved as the step is left; import is offered once "standalone" is saved,
		// so the first pass goes straight to the tablet step and, coming back, Next offers import.
		next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(WizardTabletModeActivity.class.getName(), next.getComponent().getClassName());
		// Next is clicked again on the same welcome activity, now that standalone has been saved.
		welcome.findViewById(R.id.ButtonNext).performClick();
		idle();
		next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(WizardImportContactsActivity.class.getName(), next.getComponent().getClassName());
		// The import step receives syncType 5 as an extra, the value found saved as a preference
		// at the end. uiMode still reads 0.
		assertEquals(5L, next.getLongExtra("syncType", 0));
		assertEquals(0L, App.getPrefLong("uiMode"));

		WizardImportContactsActivity importContacts = Robolectric.buildActivity(WizardImportContactsActivity.class, next).setup().get();
		importContacts.findViewById(R.id.ButtonNext).performClick();
		idle();
		// The latest dialog after Next is the import question. Its negative button declines, which
		// leaves syncAndroidContactsToPC at 0.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0L, App.getPrefLong("syncAndroidContactsToPC"));
		next = shadowOf(importContacts).getNextStartedActivity();
		assertEquals(WizardTabletModeActivity.class.getName(), next.getComponent().getClassName());

		WizardTabletModeActivity tablet = Robolectric.buildActivity(WizardTabletModeActivity.class, next).setup().get();
		((RadioButton) tablet.findViewById(R.id.RadioButtonOptionHorizontal)).setChecked(true);
		tablet.findViewById(R.id.ButtonNext).performClick();
		idle();
		next = shadowOf(tablet).getNextStartedActivity();
		// The last step returns to the main menu. The saved preferences then show the whole walk:
		// setup marked done, the tablet choice, the sync type and standalone mode.
		assertEquals(DejaLink.class.getName(), next.getComponent().getClassName());
		assertEquals(1L, App.getPrefLong("firstSyncSetup"));
		assertEquals(2L, App.getPrefLong("tabletMode"));
		assertEquals(5L, App.getPrefLong("syncType"));
		assertTrue(App.getPrefBool("standalone"));
	}

	/**
	 * Builds the results screen from an intent shaped like the system's search intent. It returns
	 * only once the results adapter is set.
	 */
	private static SearchableActivity search(String text) throws Exception
	{
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class);
		intent.putExtra(SearchManager.QUERY, text);
		SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
		ListView list = ((ListView) activity.findViewById(android.R.id.list));
		// Up to 100 rounds of a 100 ms sleep plus idle(), about 10 seconds in all. Sleeping gives
		// the search time to run, and idle() runs whatever was posted to the main looper. If the
		// adapter is still null afterwards, the assertion fails.
		for (int i = 0; i < 100 && (list.getAdapter() == null); i++)
		{
			Thread.sleep(100);
			idle();
		}
		assertNotNull("search finished", list.getAdapter());
		return activity;
	}

	@Test
	public void searchFindsEachKindAndSuggestsFromProvider() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		App.initialize(context);
		ContentValues values = new ContentValues();
		values.put("firstName", "Zebulon");
		values.put("lastName", "Quirk");
		values.put("fullName", "Zebulon Quirk");
		values.put("displayText", "Quirk, Zebulon");
		long contact = App.DB.insertContact(values);
		values = new ContentValues();
		values.put("subject", "Zebulon lunch");
		// The event spans the next hour from now.
		values.put("startTimestampUTC", System.currentTimeMillis());
		values.put("endTimestampUTC", System.currentTimeMillis() + 3600000L);
		long event = App.DB.insertEvent(values);
		values = new ContentValues();
		values.put("subject", "Call Zebulon");
		long task = App.DB.insertTask(values);
		values = new ContentValues();
		values.put("subject", "Zebulon notes");
		values.put("note", "about Zebulon");
		long memo = App.DB.insertMemo(values);

		SearchableActivity activity = search("Zebulon");
		ListView list = ((ListView) activity.findViewById(android.R.id.list));
		Cursor cursor = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
		Set<String> found = new HashSet<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			found.add(cursor.getString(3).split("/")[0] + ":" + cursor.getString(3).split("/")[1]);
		assertTrue(found.toString(), found.contains("1:" + contact));
		assertTrue(found.toString(), found.contains("2:" + event));
		assertTrue(found.toString(), found.contains("3:" + task));
		assertTrue(found.toString(), found.contains("4:" + memo));

		// A row opens its record's screen
		int row = 0;
		// Counts rows up to the first one whose column 3 starts with "1/", the contact's row. The
		// loop relies on that row existing, which the checks above proved.
		for (cursor.moveToFirst(); !cursor.getString(3).startsWith("1/"); cursor.moveToNext())
			row++;
		shadowOf(list).performItemClick(row);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.zaldanix.clusbsync.activities.contacts.ContactViewActivity", view.getComponent().getClassName());
		// The view intent carries the contact's id as the last segment of its data URI.
		assertEquals(Long.toString(contact), view.getData().getLastPathSegment());

		// Suggestions come from the provider's authority
		Uri suggest = Uri.parse("content://" + SearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Zebulon");
		Cursor suggestions = context.getContentResolver().query(suggest, null, null, new String[] {"Zebulon"}, null);
		assertNotNull(suggestions);
		// At least four rows, one for each record inserted above.
		assertTrue(suggestions.getCount() >= 4);
		suggestions.close();

		// "cldebug" opens the debug options
		SearchableActivity debug = search("cldebug");
		shadowOf(((ListView) debug.findViewById(android.R.id.list))).performItemClick(0);
		assertEquals(DebugOptionsActivity.class.getName(), shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
	}
}
