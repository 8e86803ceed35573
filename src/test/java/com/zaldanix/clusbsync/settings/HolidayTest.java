package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.controls.SettingsMultiSelect;
import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Holidays: picking a country's holiday list on the calendar options fills the calendar with that
 * country's holidays (from its asset file) and not with those of a list left off.
 */
@RunWith(RobolectricTestRunner.class)
public class HolidayTest extends ProgramTest
{
	@Test
	public void pickedHolidayListFillsTheCalendar() throws Exception
	{
		ArrayList<ClSqlDatabase.HolidayListInfo> lists = App.DB.getHolidayListInfo();
		ActivityController<EventsOptionsActivity> options = Robolectric.buildActivity(EventsOptionsActivity.class, new Intent(m_context, EventsOptionsActivity.class)).setup();
		SettingsMultiSelect holidays = (SettingsMultiSelect)options.get().findViewById(R.id.SettingsMultiSelectHolidays);
		for(int i = 0; i < lists.size(); i++)
			holidays.selectOption(i, "holidaysGermany".equals(lists.get(i).Preference));
		options.pause().stop().destroy();
		assertEquals(1L, App.getPrefLong("holidaysGermany", 0));
		assertEquals(1L, App.getPrefLong("showHolidays", 0));

		// The calendar is built when a calendar screen opens; the list gives English names to an
		// English phone
		Robolectric.buildActivity(TodayListActivity.class, new Intent(m_context, TodayListActivity.class)).setup();
		assertTrue("German holidays are in the calendar", waitFor(() -> count("German Unity Day") > 0));
		assertTrue(count("Christmas Day") > 0);
		assertEquals("no holidays of a list left off", 0, count("Independence Day"));
	}

	private static int count(String sSubject)
	{
		Cursor cursor = App.DB.getInternalEvents(sSubject, null, null, 0);
		int iCount = cursor == null ? 0 : cursor.getCount();
		if(cursor != null)
			cursor.close();
		return iCount;
	}

}
