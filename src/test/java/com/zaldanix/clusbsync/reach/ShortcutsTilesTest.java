/*
 * Checks two ways into the app from outside its own screens. The first test asks Shortcuts to
 * create a launcher shortcut and picks Contacts. It then checks that the shortcut's intent builds
 * the contacts list, and that a launch through Shortcuts with a class name extra is forwarded only
 * for a class on its list. The second test clicks each quick-settings tile service and reads the
 * activity it started from the application's shadow.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.QuickSettingsService;
import com.zaldanix.clusbsync.QuickSettingsService2;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launcher shortcuts and quick-settings tiles. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class ShortcutsTilesTest extends ProgramTest
{
	@Test
	public void createdShortcutOpensItsScreen()
	{
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		create.setClass(RuntimeEnvironment.getApplication(), Shortcuts.class);
		Shortcuts shortcuts = Robolectric.buildActivity(Shortcuts.class, create).setup().get();
		idle();
		GenericOptionList list = (GenericOptionList) ShadowDialog.getLatestDialog();
		ListView options = (ListView) list.findViewById(R.id.ListViewOptions);
		shadowOf(options).performItemClick(1); // Contacts
		idle();
		// The pick must set RESULT_OK with a result intent and finish, as a create-shortcut caller
		// expects.
		assertEquals(Activity.RESULT_OK, shadowOf(shortcuts).getResultCode());
		assertNotNull(shadowOf(shortcuts).getResultIntent());
		assertTrue(shortcuts.isFinishing());

		// The shortcut's own intent opens the contacts list
		Intent shortcut = Shortcuts.ShortcutItem.getAll(shortcuts)[1].m_cIntent;
		assertEquals(ContactsListActivity.class.getName(), shortcut.getComponent().getClassName());
		// Building the contacts list from that intent checks that it starts without throwing.
		Robolectric.buildActivity(ContactsListActivity.class, shortcut).setup();

		// A shortcut that goes through Shortcuts is forwarded to the class it names, and only to
		// classes the list offers
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setClass(RuntimeEnvironment.getApplication(), Shortcuts.class);
		launch.putExtra(Shortcuts.INTENTEXTRA_CLASS, ContactsListActivity.class.getName());
		Shortcuts forward = Robolectric.buildActivity(Shortcuts.class, launch).setup().get();
		Intent started = shadowOf(forward).getNextStartedActivity();
		assertEquals(ContactsListActivity.class.getName(), started.getComponent().getClassName());
		// The forwarded intent is marked as launched from a shortcut.
		assertTrue(started.getBooleanExtra(Shortcuts.EXTRA_LAUNCHED_FROM_SHORTCUT, false));

		// The same launch intent is reused with only the class name replaced. A name the list does
		// not offer must start nothing.
		launch.putExtra(Shortcuts.INTENTEXTRA_CLASS, "com.zaldanix.clusbsync.activities.other.DebugOptionsActivity");
		forward = Robolectric.buildActivity(Shortcuts.class, launch).setup().get();
		assertNull(shadowOf(forward).getNextStartedActivity());
	}

	@Test
	public void tilesOpenTheirScreens()
	{
		Application app = RuntimeEnvironment.getApplication();
		QuickSettingsService tile = Robolectric.buildService(QuickSettingsService.class).create().get();
		// onStartListening comes first, as a tile is listening before a click reaches it.
		tile.onStartListening();
		tile.onClick();
		idle();
		// The tile's start is read from the application's shadow, not from an activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull("the tile opens the app", started);
		assertEquals(DejaLink.class.getName(), started.getComponent().getClassName());

		QuickSettingsService2 tile2 = Robolectric.buildService(QuickSettingsService2.class).create().get();
		tile2.onClick();
		idle();
		started = shadowOf(app).getNextStartedActivity();
		assertNotNull("the second tile opens the calendar", started);
		// Only components are compared, so extras or flags on the started intent do not matter.
		assertEquals(DejaLink.getEventActivityIntent(app).getComponent(), started.getComponent());
	}
}
