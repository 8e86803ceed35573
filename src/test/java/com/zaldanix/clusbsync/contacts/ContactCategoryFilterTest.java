/*
 * Adds three contacts and puts two of them in the Business category from each contact's view
 * screen. It then filters the contacts list by category and checks how many rows remain. The
 * ShadowActivityDialogs config makes managed dialogs build their views before they are prepared,
 * which the option lists need. pick, check and options all drive whichever GenericOptionList is
 * currently showing.
 */
package com.zaldanix.clusbsync.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The contacts list filtered by a category lists the contacts given that category. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public class ContactCategoryFilterTest extends ProgramTest
{
	@Test
	public void categorySetOnTheViewScreenFiltersTheList()
	{
		long lAda = addContact("Ada", "Lovelace");
		long lGrace = addContact("Grace", "Hopper");
		addContact("Alan", "Turing");

		// Both are put in Business from the view screen's Categories menu
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, new Intent(m_context, ContactsListActivity.class)).setup().get();
		for(long lID : new long[] {lAda, lGrace})
		{
			// The position stays 0 on both passes, and the row id carries each contact's ID.
			list(list).performItemClick(null, 0, lID);
			idle();
			// Builds the viewer from the intent that the list click just started, so it shows
			// whatever contact that intent names.
			ContactViewActivity viewer = Robolectric.buildActivity(ContactViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
			shadowOf(viewer).clickMenuItem(R.id.item_menu_categories);
			idle();
			// A single click on Business sets the category here, with no OK step. The list's
			// filter below does need OK.
			pick(m_context.getString(R.string.Business));
			viewer.finish();
		}

		// The list's category filter (its menu, several may be checked): Business lists the two,
		// no category the other one
		shadowOf(list).clickMenuItem(R.id.item_menu_categories);
		idle();
		check(m_context.getString(R.string.Business));
		// Business is on Ada and Grace, so the count is 2.
		assertEquals(2, list(list).getAdapter().getCount());
		shadowOf(list).clickMenuItem(R.id.item_menu_categories);
		idle();
		// check also unchecks Business, so only Alan, who has no category, remains: 1.
		check(m_context.getString(R.string.no_category));
		assertEquals(1, list(list).getAdapter().getCount());
	}

	private static long addContact(String sFirst, String sLast)
	{
		ContentValues values = new ContentValues();
		values.put("firstName", sFirst);
		values.put("lastName", sLast);
		values.put("fullName", sFirst + " " + sLast);
		return App.DB.insertContact(values);
	}

	private static ListView list(Activity activity)
	{
		return (ListView)activity.findViewById(android.R.id.list);
	}

	/** Clicks the entry named sName in the option list on show. */
	private static void pick(String sName)
	{
		ListView options = options();
		int i = 0;
		// Entries are matched by their toString text. The name must be present, because the loop
		// has no bound of its own.
		while(!String.valueOf(options.getAdapter().getItem(i)).equals(sName))
			i++;
		shadowOf(options).performItemClick(i);
		idle();
	}

	/** Checks only the entry named sName in the option list on show, then OK. */
	private static void check(String sName)
	{
		ListView options = options();
		for(int i = 0; i < options.getAdapter().getCount(); i++)
		{
			ClSqlDatabase.CategoryInfo category = (ClSqlDatabase.CategoryInfo)options.getAdapter().getItem(i);
			// Taps each entry whose checked state differs from "is the target". For example, with
			// target No category, a checked Business is unchecked and an unchecked No category is
			// checked.
			if(category.m_bChecked != category.m_sName.equals(sName))
				shadowOf(options).performItemClick(i);
		}
		// OK is found from the dialog's root view, because the list itself does not hold the
		// button.
		options.getRootView().findViewById(R.id.buttonOK).performClick();
		idle();
	}

	private static ListView options()
	{
		GenericOptionList dialog = null;
		// getShownDialogs can still list dialogs opened earlier, so the last one that is still
		// showing wins.
		for(android.app.Dialog shown : ShadowDialog.getShownDialogs())
			if(shown instanceof GenericOptionList && shown.isShowing())
				dialog = (GenericOptionList)shown;
		// If no option list is showing, dialog stays null and this throws NullPointerException.
		return (ListView)dialog.findViewById(R.id.ListViewOptions);
	}
}
