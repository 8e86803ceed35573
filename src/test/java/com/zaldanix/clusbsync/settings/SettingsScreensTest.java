package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.OptionsListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screens name each of their controls: every check box, spinner and clickable row
 * shows a title, under the program's own title bar only.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends ProgramTest
{
	@Test
	public void settingsControlsShowTheirTitles() throws Exception
	{
		// The sync screen reads the phone's contacts and calendar, as a user who allowed them
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
				android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
		OptionsListActivity options = Robolectric.buildActivity(OptionsListActivity.class, new Intent(m_context, OptionsListActivity.class)).setup().get();
		ListView list = (ListView)options.findViewById(R.id.ListViewOptions);
		List<String> untitled = new ArrayList<String>();
		int iControls = 0;
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			Intent intent = shadowOf(options).getNextStartedActivity();
			String sName = intent.getComponent().getClassName();
			if(!sName.endsWith(".GeneralOptionsActivity") && !sName.endsWith(".SyncSettingsActivity"))
				continue;
			Activity screen = Robolectric.buildActivity(Class.forName(sName).asSubclass(Activity.class), intent).setup().get();
			idle();
			// The program's own title bar is the only one
			org.junit.Assert.assertNull(sName + " action bar", screen.getActionBar());
			iControls += collectUntitled(screen.getWindow().getDecorView(), untitled);
		}
		assertTrue("controls: " + iControls, iControls > 40);
		assertTrue("controls without a title: " + untitled, untitled.isEmpty());
	}

	/** Counts the settings controls under view and adds the id of each without a title to untitled. */
	private static int collectUntitled(View view, List<String> untitled)
	{
		int iTitle = view instanceof SettingsCheckBox ? R.id.TextViewId : view instanceof SettingsSpinner ? R.id.TextLabelId
				: view instanceof SettingsClickable ? R.id.TextViewText : 0;
		if(iTitle != 0)
		{
			if(((TextView)view.findViewById(iTitle)).getText().toString().trim().isEmpty())
				untitled.add(view.getResources().getResourceEntryName(view.getId()));
			return 1;
		}
		int iCount = 0;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				iCount += collectUntitled(((ViewGroup)view).getChildAt(i), untitled);
		return iCount;
	}
}
