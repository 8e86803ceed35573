/*
 * Walks the setup wizard the way a new user does: launch DejaLink on a fresh install, open the
 * page it forwards to, pick a radio option, press Next and open whatever activity that click
 * started. open builds a page from an intent's component class name, and next clicks ButtonNext
 * and returns the started intent. assertFramed checks a page's layout by comparing the window top
 * positions of the content root, title bar, body and button row. The remaining tests open single
 * pages directly, after preparing accounts, calendars or prefs, and check what those pages show.
 */
package com.zaldanix.clusbsync.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.wizard.WizardBluetoothSyncActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardCloudSyncActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardContactAccountsActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardImportContactsActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardPCSyncActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardUsbSyncActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWifiSyncActivity;
import com.zaldanix.clusbsync.sync.StoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The setup wizard's pages as a new user walks them from the fresh start. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class WizardScreensTest extends ProgramTest
{
	/**
	 * Returns the vertical position of the view's top edge in its window, taken from index 1 of
	 * getLocationInWindow; every layout check below compares these values.
	 */
	private static int top(View view)
	{
		int[] aiAt = new int[2];
		view.getLocationInWindow(aiAt);
		return aiAt[1];
	}

	private static Activity open(Intent intent) throws Exception
	{
		// Resolves the page class by name from the intent, so any wizard page can be opened from
		// the intent the previous page started; a class that is not an Activity throws
		// ClassCastException.
		Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(page, intent).setup().get();
		idle();
		return activity;
	}

	private static Intent next(Activity page)
	{
		// Every wizard page is expected to have a ButtonNext to click.
		page.findViewById(R.id.ButtonNext).performClick();
		idle();
		// Returns null if the click started no activity.
		return shadowOf(page).getNextStartedActivity();
	}

	/** Fresh install: the launcher hands over to the welcome page. */
	private Activity welcome() throws Exception
	{
		Intent launch = m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName());
		DejaLink main = Robolectric.buildActivity(DejaLink.class, launch).setup().get();
		idle();
		// The first activity the fresh launch started is opened as the welcome page.
		return open(shadowOf(main).getNextStartedActivity());
	}

	/** The title bar with its title at the top, the page's content under it, Skip/Next at the bottom. */
	private static void assertFramed(Activity page)
	{
		// The window's content root; its top and bottom edges are the frame the title bar and
		// buttons must touch.
		View content = page.findViewById(android.R.id.content);
		ViewGroup title = (ViewGroup)page.findViewById(R.id.LinearLayoutTitle);
		String name = page.getClass().getSimpleName();
		// The title bar must start exactly at the top of the content.
		assertEquals(name, top(content), top(title));
		// The title bar's last child is taken as its title text, which must be shown and
		// non-empty.
		TextView text = (TextView)title.getChildAt(title.getChildCount() - 1);
		assertTrue(name, text.isShown() && text.getText().length() > 0);
		View body = page.findViewById(R.id.RelativeLayout01);
		// The body must start at or below the title bar's bottom edge and have some height; for
		// example, a title at 0 with height 56 requires a body top of at least 56.
		assertTrue(name, top(body) >= top(title) + title.getHeight() && body.getHeight() > 0);
		View buttons = page.findViewById(R.id.linearLayoutButtonNextSkip);
		assertTrue(name, top(buttons) >= top(body) + body.getHeight());
		// The button row's bottom edge must equal the content's bottom edge, so Skip and Next end
		// flush with the window content.
		assertEquals(name, top(content) + content.getHeight(), top(buttons) + buttons.getHeight());
		assertTrue(name, ((TextView)page.findViewById(R.id.ButtonNext)).getText().length() > 0);
	}

	@Test
	public void eachChoiceFromTheFreshStartReachesItsPageUnderItsTitleBar() throws Exception
	{
		Activity welcome = welcome();
		assertFramed(welcome);
		((RadioButton)welcome.findViewById(R.id.modeStandalone)).setChecked(true);
		// With standalone chosen, Next carries the done label.
		assertEquals(m_context.getString(R.string.wizard_done), ((TextView)welcome.findViewById(R.id.ButtonNext)).getText().toString());
		((RadioButton)welcome.findViewById(R.id.modePCSync)).setChecked(true);
		Intent intent = next(welcome);
		assertEquals(WizardPCSyncActivity.class.getName(), intent.getComponent().getClassName());

		// Parallel arrays: the option at index i must lead to the page at index i.
		int[] aiOption = {R.id.RadioButtonOptionUsb, R.id.RadioButtonOptionWifi, R.id.RadioButtonOptionBluetooth, R.id.RadioButtonOptionDejaCloud};
		Class<?>[] aPage = {WizardUsbSyncActivity.class, WizardWifiSyncActivity.class, WizardBluetoothSyncActivity.class, WizardCloudSyncActivity.class};
		for(int i = 0; i < aiOption.length; i++)
		{
			// The sync type page is reopened from the same intent for every option, so each choice
			// starts on a fresh page.
			Activity syncType = open(intent);
			assertFramed(syncType);
			((RadioButton)syncType.findViewById(aiOption[i])).setChecked(true);
			Intent page = next(syncType);
			assertEquals(aPage[i].getName(), page.getComponent().getClassName());
			// Only the first three target pages are opened and checked for their frame; the cloud
			// page is checked by class name alone.
			if(i < 3)
				assertFramed(open(page));
		}
	}

	@Test
	public void syncTypeRowsSelectTheirOptionAndHiddenTypesStayHidden() throws Exception
	{
		App.initialize(m_context);
		Activity page = open(new Intent(m_context, WizardPCSyncActivity.class));
		// Clicking the row itself, not its radio button, must check the wifi option and leave the
		// cloud option unchecked.
		page.findViewById(R.id.RelativeLayoutOptionWifi).performClick();
		assertTrue(((RadioButton)page.findViewById(R.id.RadioButtonOptionWifi)).isChecked());
		assertFalse(((RadioButton)page.findViewById(R.id.RadioButtonOptionDejaCloud)).isChecked());
		// This interface offers neither the wireless relay nor USB connect
		assertFalse(page.findViewById(R.id.RadioButtonOptionWireless).isShown());
		assertFalse(page.findViewById(R.id.RadioButtonOptionDejaConnect).isShown());
		// USB stays offered while the two options above are hidden.
		assertTrue(page.findViewById(R.id.RadioButtonOptionUsb).isShown());
	}

	@Test
	public void importPageListsThePhoneCalendarsToImport() throws Exception
	{
		// StoreProvider is registered under the calendar authority, so the inserts below and the
		// page's queries reach the same store.
		Robolectric.setupContentProvider(StoreProvider.class, CalendarContract.AUTHORITY);
		// Both calendar permissions are granted up front, so the page reads calendars without a
		// prompt.
		shadowOf(m_context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.com");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		values.put(CalendarContract.Calendars.NAME, "ann@example.com");
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Ann");
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		// The new calendar's id is the last path segment of the returned URI; the event below is
		// tied to that id.
		long lCalendar = Long.parseLong(m_context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
		values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, lCalendar);
		values.put(CalendarContract.Events.TITLE, "Lunch");
		m_context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

		// Back in the wizard after choosing "this phone only" once, Next offers the import
		Activity welcome = welcome();
		((RadioButton)welcome.findViewById(R.id.modeStandalone)).setChecked(true);
		next(welcome);
		// The first Next click's result is discarded; only the activity started by the second
		// click is checked.
		Intent intent = next(welcome);
		assertEquals(WizardImportContactsActivity.class.getName(), intent.getComponent().getClassName());
		Activity page = open(intent);
		assertFramed(page);
		LinearLayout calendars = (LinearLayout)page.findViewById(R.id.LinearLayoutImportAccountsCalendar);
		// Exactly one row, matching the single calendar in the store.
		assertEquals(1, calendars.getChildCount());
		CheckBox calendar = (CheckBox)calendars.getChildAt(0).findViewById(R.id.checkBoxAccount);
		// The text only has to start with the calendar's display name, so anything after it is
		// allowed.
		assertTrue(calendar.isShown() && calendar.getText().toString().startsWith("Ann"));
		calendar.performClick();
		// Once a calendar is ticked, Next changes to the import label.
		assertEquals(m_context.getString(R.string.button_import), ((TextView)page.findViewById(R.id.ButtonNext)).getText().toString());
	}

	@Test
	public void contactAccountsPageShowsTheStoredAccounts() throws Exception
	{
		App.initialize(m_context);
		shadowOf(AccountManager.get(m_context)).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(AccountManager.get(m_context)).addAccount(new Account("work", "com.example"));
		// Two accounts exist, and the pref in type;name form picks the second one, so the button
		// must show its name rather than the first account's.
		App.setPrefStr("accountContactList", "com.example;work");
		Activity page = open(new Intent(m_context, WizardContactAccountsActivity.class));
		assertEquals("work", ((TextView)page.findViewById(R.id.ButtonAccounts)).getText().toString());
	}

	@Test
	public void finishingTheWizardLandsOnTheMainMenu() throws Exception
	{
		Activity welcome = welcome();
		Activity syncType = open(next(welcome));
		((RadioButton)syncType.findViewById(R.id.RadioButtonOptionUsb)).setChecked(true);
		Activity usb = open(next(syncType));
		// With USB chosen, the USB page is the last page, so Next reads done.
		assertEquals(m_context.getString(R.string.wizard_done), ((TextView)usb.findViewById(R.id.ButtonNext)).getText().toString());
		Intent main = next(usb);
		assertEquals(DejaLink.class.getName(), main.getComponent().getClassName());
		assertEquals(1L, App.getPrefLong("firstSyncSetup"));
		// Finishing the wizard must store setup as done and the chosen sync type, which the test
		// expects to be 1 for USB.
		assertEquals(1L, App.getPrefLong("syncType"));

		DejaLink menu = Robolectric.buildActivity(DejaLink.class, main).setup().get();
		idle();
		Intent after = shadowOf(menu).getNextStartedActivity();
		// Either no started activity or an intent without a component counts as no wizard.
		assertTrue("no wizard again", after == null || after.getComponent() == null);
		AbsListView icons = (AbsListView)menu.findViewById(R.id.GridViewIcons);
		assertNotNull(icons);
		assertTrue(icons.getAdapter().getCount() > 0);
	}
}
