/*
 * Opens every entry of the options list. For the calendar and alarm options screens, it builds the
 * screen from the intent the list sent and collects its controls' titles. labels walks the
 * screen's view tree through find and checks each visible settings control's title view: it must
 * have text, not be the Id placeholder, and have a laid-out size, and a check box's own caption
 * must be empty. The test then requires two known titles among those collected.
 */
package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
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

/**
 * The settings controls show the label their layout gives them: each control on the calendar and
 * alarm options, opened from the options list, has a laid-out title that names it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsLabelsTest extends ProgramTest
{
	@Test
	public void settingsControlsShowTheirLabels()
	{
		OptionsListActivity list = Robolectric.buildActivity(OptionsListActivity.class, new Intent(m_context, OptionsListActivity.class)).setup().get();
		ListView listView = (ListView)list.findViewById(R.id.ListViewOptions);
		List<String> screens = new ArrayList<String>();
		for(int i = 0; i < listView.getAdapter().getCount(); i++)
		{
			// Each entry is clicked and the intent it starts is read; only intents for the
			// calendar or alarm options screen are built, and the rest are skipped.
			listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, listView.getAdapter().getItemId(i));
			Intent intent = shadowOf(list).getNextStartedActivity();
			if(intent.getComponent().getClassName().equals(EventsOptionsActivity.class.getName()))
				screens.addAll(labels(Robolectric.buildActivity(EventsOptionsActivity.class, intent).setup().get()));
			else if(intent.getComponent().getClassName().equals(AlarmOptionsActivity.class.getName()))
				screens.addAll(labels(Robolectric.buildActivity(AlarmOptionsActivity.class, intent).setup().get()));
		}
		// Both strings must be among the collected titles, so both screens must have been reached
		// and laid out.
		assertTrue(screens.toString(), screens.contains(m_context.getString(R.string.calopt_first_day)));
		assertTrue(screens.toString(), screens.contains(m_context.getString(R.string.alarmopt_snooze_time)));
	}

	/** The titles of the screen's shown settings controls, each checked to be laid out and named. */
	private static List<String> labels(Activity activity)
	{
		// Idling lets the screen lay out, so title heights and widths are set before they are
		// checked.
		idle();
		List<View> controls = new ArrayList<View>();
		find(activity.getWindow().getDecorView(), controls);
		assertFalse(controls.isEmpty());
		List<String> titles = new ArrayList<String>();
		for(View control : controls)
		{
			// The control's id entry name labels each assertion message, so every control checked
			// must have an id.
			String sName = activity.getResources().getResourceEntryName(control.getId());
			TextView title = (TextView)control.findViewById(control instanceof SettingsCheckBox ? R.id.TextViewId
					: control instanceof SettingsSpinner ? R.id.TextLabelId : R.id.TextViewText);
			// The title view depends on the control type: TextViewId for a check box, TextLabelId
			// for a spinner, TextViewText for a clickable.
			String sTitle = title.getText().toString();
			assertTrue(sName + " has a title", sTitle.trim().length() > 0);
			// A title reading Id counts as unfilled.
			assertFalse(sName, sTitle.equals("Id"));
			assertTrue(sName + " title is laid out", title.isShown() && title.getHeight() > 0 && title.getWidth() > 0);
			// A check box's own caption must be empty, so its label shows only in the title view.
			if(control instanceof SettingsCheckBox)
				assertEquals(sName, "", ((CheckBox)control.findViewById(R.id.CheckBoxId)).getText().toString());
			titles.add(sTitle);
		}
		return titles;
	}

	private static void find(View view, List<View> controls)
	{
		// A visible settings control is collected and not searched further, so its inner views are
		// never taken for controls; any other view group is searched child by child.
		if((view instanceof SettingsCheckBox || view instanceof SettingsSpinner || view instanceof SettingsClickable) && view.isShown())
			controls.add(view);
		else if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				find(((ViewGroup)view).getChildAt(i), controls);
	}
}
