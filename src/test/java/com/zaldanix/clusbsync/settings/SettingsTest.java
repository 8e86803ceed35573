/*
 * Drives the settings screens under Robolectric. One test walks every entry of the options list,
 * builds each screen that belongs to OWN_SCREENS and, for two of them, a screen reached through a
 * button inside. Another sets the colour scheme, font and display size across three screens and
 * checks the stored values after each screen is destroyed. A third checks that the category wipe
 * removes a category a task still uses. Screens are built with setup() and closed with pause, stop
 * and destroy, and the main looper is idled so posted work runs before any assertion.
 */
package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.CategoryOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.DisplayOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.DisplaySizeActivity;
import com.zaldanix.clusbsync.activities.settings.FontSettingsActivity;
import com.zaldanix.clusbsync.activities.settings.OptionsListActivity;
import com.zaldanix.clusbsync.controls.SettingsSpinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens: each one opens from the options list, and the display settings (colour
 * scheme, font, display size) persist and are taken by the next screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ProgramTest
{
	/**
	 * Short class names without the package part, matching what the loop derives from each started
	 * intent. Entries outside this list are recorded as opened but never built, so a new settings
	 * screen of this kind is only exercised once it is added here.
	 */
	private static final List<String> OWN_SCREENS = java.util.Arrays.asList("GeneralOptionsActivity", "DisplayOptionsActivity",
			"ContactsOptionsActivity", "EventsOptionsActivity", "TodayOptionsActivity", "CategoryOptionsActivity", "AlarmOptionsActivity",
			"PrivateOptionsActivity", "LoggingSettingsActivity", "AboutActivity");

	@Test
	public void eachSettingsScreenOpensFromTheOptionsList()
	{
		// Calling directly (the contacts options' default) is allowed, as a user would allow it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
		// setup() runs create, start and resume, so the list adapter is filled before the loop
		// reads its count.
		ActivityController<OptionsListActivity> list = Robolectric.buildActivity(OptionsListActivity.class, new Intent(m_context, OptionsListActivity.class)).setup();
		ListView listView = (ListView)list.get().findViewById(R.id.ListViewOptions);
		List<String> failures = new ArrayList<String>();
		List<String> opened = new ArrayList<String>();
		for(int i = 0; i < listView.getAdapter().getCount(); i++)
		{
			// performItemClick needs a row view; getView with a null convertView builds a fresh
			// one for position i, and the click starts the entry's screen, which Robolectric
			// records instead of launching.
			listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, listView.getAdapter().getItemId(i));
			// getNextStartedActivity takes the intent off the recorded queue, so each pass sees
			// only the intent its own click started; a click that starts nothing fails the
			// assertNotNull below.
			Intent intent = shadowOf(list.get()).getNextStartedActivity();
			assertNotNull("entry " + i + " starts a screen", intent);
			// Recorded before the OWN_SCREENS filter, so the final checks see every entry's short
			// name, for example ".activities.settings.AboutActivity"; the filter strips that
			// prefix to compare with the list.
			opened.add(intent.getComponent().getShortClassName());
			// The sync, task, memo, expense, journal and deal options belong to their own parts
			if(!OWN_SCREENS.contains(intent.getComponent().getShortClassName().replace(".activities.settings.", "")))
				continue;
			// Errors while building a screen are collected instead of thrown, so one broken screen
			// does not hide failures in the entries after it; the assertion after the loop reports
			// them all together.
			try
			{
				// Screens reached from these: user fields from the contacts options, event
				// colours from the calendar options
				String sSub = open(intent, intent.getComponent().getClassName().endsWith("ContactsOptionsActivity") ? R.id.SettingsClickableUserFields
						: intent.getComponent().getClassName().endsWith("EventsOptionsActivity") ? R.id.SettingsClickableCalendarColors : 0);
				// open returns null when given 0, so only the contacts and events options add a
				// second name.
				if(sSub != null)
					opened.add(sSub);
			}
			catch(Throwable e)
			{
				failures.add(intent.getComponent().getShortClassName() + ": " + e);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
		// The last two names come only from the sub-screens, so they show that the inner buttons
		// still start those screens.
		assertTrue(opened.toString(), opened.contains(".activities.settings.GeneralOptionsActivity"));
		assertTrue(opened.toString(), opened.contains(".activities.settings.PrivateOptionsActivity"));
		assertTrue(opened.toString(), opened.contains(".activities.settings.LoggingSettingsActivity"));
		assertTrue(opened.toString(), opened.contains(".activities.settings.AboutActivity"));
		assertTrue(opened.toString(), opened.contains(".activities.settings.UserFieldsActivity"));
		assertTrue(opened.toString(), opened.contains(".activities.settings.EventColorOptionsActivity"));
	}

	@Test
	public void displaySettingsPersistAndTakeEffect()
	{
		// Colour scheme on the display screen
		ActivityController<DisplayOptionsActivity> display = Robolectric.buildActivity(DisplayOptionsActivity.class, new Intent(m_context, DisplayOptionsActivity.class)).setup();
		((SettingsSpinner)display.get().findViewById(R.id.SpinnerColorScheme)).setOption(R.style.CLTheme_White);
		// The font button opens the font screen
		display.get().findViewById(R.id.ButtonFont).performClick();
		Intent intent = shadowOf(display.get()).getNextStartedActivity();
		assertEquals(FontSettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The scheme is checked only after destroy, so the choice must be stored by the time the
		// screen closes.
		display.pause().stop().destroy();
		assertEquals(R.style.CLTheme_White, App.loadTheme(m_context, App.THEME_KEY_ALL));

		// Font and display size on the font screen
		ActivityController<FontSettingsActivity> font = Robolectric.buildActivity(FontSettingsActivity.class, intent).setup();
		((SettingsSpinner)font.get().findViewById(R.id.SpinnerFont)).setOption(0);
		((SettingsSpinner)font.get().findViewById(R.id.SpinnerDisplaySize)).setOption(3);
		// Lets work the spinners post on the main looper run before the advanced button is clicked
		// and the screen closes.
		shadowOf(Looper.getMainLooper()).idle();
		font.get().findViewById(R.id.ButtonAdvanced).performClick();
		intent = shadowOf(font.get()).getNextStartedActivity();
		assertEquals(DisplaySizeActivity.class.getName(), intent.getComponent().getClassName());
		font.pause().stop().destroy();
		// The default of 5 differs from the chosen 0, so a missing font preference fails instead
		// of matching by coincidence.
		assertEquals(0L, App.getPrefLong(m_context, "font", 5L));
		assertEquals(3, DejaLink.loadDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL));

		// The advanced display size screen shows the saved size and keeps it
		ActivityController<DisplaySizeActivity> sizes = Robolectric.buildActivity(DisplaySizeActivity.class, intent).setup();
		// Opened and closed without a change; the stored size of 3 must survive this screen's own
		// closing.
		sizes.pause().stop().destroy();
		assertEquals(3, DejaLink.loadDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL));

		// Choosing "custom" as the common size keeps the sizes the screens have
		font = Robolectric.buildActivity(FontSettingsActivity.class, new Intent(m_context, FontSettingsActivity.class)).setup();
		((SettingsSpinner)font.get().findViewById(R.id.SpinnerDisplaySize)).setOption(0);
		shadowOf(Looper.getMainLooper()).idle();
		font.pause().stop().destroy();
		// Option 0 is the custom entry: picking it leaves the stored common size at 3 instead of
		// replacing it.
		assertEquals(3, DejaLink.loadDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL));

		// The next screen opened takes the theme and the size
		OptionsListActivity next = Robolectric.buildActivity(OptionsListActivity.class, new Intent(m_context, OptionsListActivity.class)).setup().get();
		// A newly built screen takes the stored theme into m_iThemeID, and the per-class size
		// lookup, given 0 as its second argument, resolves to the common size 3.
		assertEquals(R.style.CLTheme_White, next.m_iThemeID);
		assertEquals(3, DejaLink.loadDisplaySize(OptionsListActivity.class, 0));
	}

	@Test
	public void wipeDeletesTheCategoriesInUseToo()
	{
		ContentValues values = new ContentValues();
		values.put("subject", "Quarterly figures");
		values.put("clxcategory", "Business");
		values.put("multiCategory", ";Business;");
		// The task names the category both in clxcategory and in multiCategory, so the category is
		// in use when the wipe runs.
		App.DB.insertTask(values);
		// Inserting the task creates the category with a positive id; after the wipe getCategoryId
		// answers 0.
		assertTrue(App.DB.getCategoryId("Business") > 0);
		ActivityController<CategoryOptionsActivity> screen = Robolectric.buildActivity(CategoryOptionsActivity.class, new Intent(m_context, CategoryOptionsActivity.class)).setup();
		screen.get().findViewById(R.id.SettingsClickableWipeDejaOfficeRecords).performClick();
		idle();
		// The wipe asks for confirmation in a dialog; typing the word and pressing OK runs it, and
		// the idle lets the deletion finish before the check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.editTextInput)).setText("wipe");
		dialog.findViewById(R.id.buttonOK).performClick();
		idle();
		assertEquals(0, App.DB.getCategoryId("Business"));
		screen.pause().stop().destroy();
	}

	/** Opens the screen; with a button id, clicks it and opens the screen it starts, whose name it returns. */
	private static String open(Intent intent, int iSubButton)
	{
		Class<? extends Activity> cls;
		try
		{
			// The intent's component names the screen class; a name that does not load becomes a
			// test failure through AssertionError.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		// Idled after setup so work the screen posts while loading has run before any button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		String sSub = null;
		if(iSubButton != 0)
		{
			controller.get().findViewById(iSubButton).performClick();
			Intent sub = shadowOf(controller.get()).getNextStartedActivity();
			sSub = sub.getComponent().getShortClassName();
			// The sub-screen is opened with 0, so recursion stops after one level; its name is
			// what this call returns.
			open(sub, 0);
		}
		controller.pause().stop().destroy();
		// Idling after destroy runs work posted during teardown while still inside the caller's
		// try, so its errors are recorded against this entry.
		shadowOf(Looper.getMainLooper()).idle();
		return sSub;
	}
}
