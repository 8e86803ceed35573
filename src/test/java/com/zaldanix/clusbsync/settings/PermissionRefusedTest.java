/*
 * Opens settings screens with permissions denied through Robolectric's shadow application.
 * optionsEntry clicks through the options list to get the very intent the list sends for a screen;
 * each test starts that screen with it, idles, and checks the screen's state. One test checks that
 * Sync settings stays open with the reread control disabled when contacts access is denied. The
 * other feeds a denied call permission back to the contacts options screen and checks its
 * phone-calls spinner.
 */
package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.ContactsOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.OptionsListActivity;
import com.zaldanix.clusbsync.activities.settings.SyncSettingsActivity;
import com.zaldanix.clusbsync.controls.SettingsSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Settings screens with a permission refused: Sync settings open without the contacts permission,
 * and a refused call permission turns the direct-call option off without asking again.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRefusedTest extends ProgramTest
{
	/** The intent that the Options list sends for screen. */
	private Intent optionsEntry(Class<?> screen)
	{
		// Items are clicked in list order and each click's started intent is read. The first entry
		// whose target class equals screen gives its intent, extras included; no matching entry
		// ends in an AssertionError.
		OptionsListActivity options = Robolectric.buildActivity(OptionsListActivity.class, new Intent(m_context, OptionsListActivity.class)).setup().get();
		ListView list = (ListView)options.findViewById(R.id.ListViewOptions);
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			Intent intent = shadowOf(options).getNextStartedActivity();
			if(intent.getComponent().getClassName().equals(screen.getName()))
				return intent;
		}
		throw new AssertionError(screen.getName() + " is not in the options");
	}

	@Test
	public void syncSettingsOpenWithoutContactsPermission()
	{
		// Both contacts permissions are denied before the screen is built, so its setup already
		// sees them refused.
		shadowOf(m_context).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		SyncSettingsActivity sync = Robolectric.buildActivity(SyncSettingsActivity.class, optionsEntry(SyncSettingsActivity.class)).setup().get();
		idle();
		// isFinishing stays false, meaning the screen did not close itself over the missing
		// permission.
		assertFalse(sync.isFinishing());
		assertFalse(sync.findViewById(R.id.CheckBoxRereadNativeData).isEnabled());
	}

	@Test
	public void refusedCallPermissionResetsTheCallOptionOnce()
	{
		shadowOf(m_context).denyPermissions(Manifest.permission.CALL_PHONE);
		ContactsOptionsActivity options = Robolectric.buildActivity(ContactsOptionsActivity.class, optionsEntry(ContactsOptionsActivity.class)).setup().get();
		idle();
		// A fresh install calls directly, so the screen asks for the call permission
		ShadowActivity.PermissionsRequest request = shadowOf(options).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, request.requestedPermissions);
		// Robolectric records permission requests without answering them, so the denial is passed
		// to onRequestPermissionsResult by hand, with the recorded request code.
		options.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		idle();
		// The latest recorded request must still carry the first request's code.
		assertEquals("asked again", request.requestCode, shadowOf(options).getLastRequestedPermission().requestCode);
		// Going by the assertion's message, value 1 on the phone-calls spinner is the
		// through-the-dialer choice.
		assertEquals("calls go through the dialer", 1L, ((SettingsSpinner)options.findViewById(R.id.SpinnerPhoneCalls)).getSelectedItemLong());
	}
}
