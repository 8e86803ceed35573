/*
 * Drives the category list and category edit screens under Robolectric through the same clicks,
 * taps and menus a user would make, and checks the results both in App.DB and in the visible rows.
 * The first test walks one category through add, rename and delete, so its steps must run in that
 * order: each later step finds its row by the name the step before set. The second test checks
 * that the Add menu item starts exactly one edit screen. The third test opens the list as a picker
 * from a new task and feeds its result back to the task screen. The row, tap and editAndSave
 * helpers are shared by all three.
 */
package com.zaldanix.clusbsync.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.categories.CategoryEditActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Categories screen (main menu): a category is added with its Add button, renamed by tapping
 * its row, deleted from the row's long-press menu; as a picker it returns the tapped category to the
 * edit screen that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest extends ProgramTest
{
	/** The laid-out row that shows sName, or null. */
	private static View row(ListView list, String sName)
	{
		// Only the children currently laid out are scanned, not the adapter's data, so a category
		// that is not on screen gives null just as a missing one does.
		for(int i = 0; i < list.getChildCount(); i++)
		{
			TextView name = (TextView)list.getChildAt(i).findViewById(R.id.TextViewCategoryName);
			if(sName.equals(name.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	private static void tap(ListView list, View row)
	{
		// The position is taken from the view itself, so the click carries the same position and
		// id the adapter reports, as a real tap would.
		int iPosition = list.getPositionForView(row);
		list.performItemClick(row, iPosition, list.getAdapter().getItemId(iPosition));
		idle();
	}

	/** Types sName on the category edit screen that intent opens and saves it with the title bar. */
	private static void editAndSave(Intent intent, String sName)
	{
		// setup() takes the screen through create, start and resume; because the intent is passed
		// in, the same helper serves adding (intent from the Add click) and renaming (intent from
		// a row tap).
		ActivityController<CategoryEditActivity> edit = Robolectric.buildActivity(CategoryEditActivity.class, intent).setup();
		((EditText)edit.get().findViewById(R.id.EditTextCategory)).setText(sName);
		click(edit.get(), TitleBarHelper.TITLEBAR_SAVE);
		// Save on the title bar must finish the screen; this is checked before the controller is
		// torn down.
		assertTrue(edit.get().isFinishing());
		// The rest of the lifecycle is run so that any work the screen does on leaving has
		// happened before the caller looks at the database.
		edit.pause().stop().destroy();
	}

	@Test
	public void categoryIsAddedRenamedAndDeletedOnTheCategoriesScreen() throws Exception
	{
		App.setPrefLong("firstSyncSetup", 1);
		App.DB.checkCommitPrefs(true);
		// Built from the intent the main-menu tap gives, unlike the picker test, which uses the
		// intent the task screen starts; in this mode a row tap opens the editor rather than
		// finishing.
		ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class, tapMainMenuIcon(7)).setup();
		CategoryListActivity screen = controller.get();
		idle();
		ListView list = (ListView)screen.findViewById(android.R.id.list);
		// The starting data is expected to include "Business"; the picker test taps the same row.
		assertNotNull(row(list, "Business"));

		// Add
		click(screen, TitleBarHelper.TITLEBAR_ADD);
		// The list is paused while the edit screen runs and resumed afterwards, as when the user
		// goes there and back; the new row is only looked for after resume and idle.
		controller.pause();
		editAndSave(shadowOf(screen).getNextStartedActivity(), "Garden");
		controller.resume();
		idle();
		// getCategoryId gives 0 for an unknown name (the delete check at the end relies on this),
		// so a positive id shows the save reached the database.
		long lId = App.DB.getCategoryId("Garden");
		assertTrue(lId > 0);
		assertNotNull("the new category is listed", row(list, "Garden"));

		// A tap opens it for editing; the rename is listed
		tap(list, row(list, "Garden"));
		// A row tap must start the editor for a result; its intent is reused so the rename edits
		// that same record.
		ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CategoryEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		controller.pause();
		editAndSave(edit.intent, "Gardening");
		// The list is not linked to the separately built edit activity, so the result is handed
		// back by hand as RESULT_OK with no data.
		shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, null);
		controller.resume();
		idle();
		// The same id under the new name shows the existing record was updated, not a second one
		// added.
		assertEquals(lId, App.DB.getCategoryId("Gardening"));
		assertNotNull("the renamed category is listed", row(list, "Gardening"));

		// Long press, Delete in its menu, Yes in the confirmation
		ShadowDialog.reset();
		row(list, "Gardening").performLongClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof GenericOptionList);
		ListView items = (ListView)menu.findViewById(R.id.ListViewOptions);
		// Delete is found by its menu id, not by a fixed position, so the order of the options
		// does not matter; -1 remains if it is absent and fails the next assert, and if it matched
		// twice the last one would win.
		int iDelete = -1;
		for(int i = 0; i < items.getAdapter().getCount(); i++)
			if(((GenericOptionList.GenericOption)items.getAdapter().getItem(i)).m_lID == R.id.item_menu_delete)
				iDelete = i;
		assertTrue(iDelete >= 0);
		// No view is passed; the option list's click handler works from the position and id.
		items.performItemClick(null, iDelete, items.getAdapter().getItemId(iDelete));
		idle();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// An id of 0 and no row: the category is gone from both the database and the visible list.
		assertEquals(0, App.DB.getCategoryId("Gardening"));
		assertEquals(null, row(list, "Gardening"));
	}

	@Test
	public void addFromTheMenuOpensOneEditScreen()
	{
		App.setPrefLong("firstSyncSetup", 1);
		App.DB.checkCommitPrefs(true);
		CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class, tapMainMenuIcon(7)).setup().get();
		idle();
		// This uses the Add options-menu item, not the title bar button.
		shadowOf(screen).clickMenuItem(R.id.add);
		assertEquals(CategoryEditActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The first call took the edit screen off the started queue, so null here means exactly
		// one screen was started; a handler that started the editor twice would fail.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void pickerReturnsTheTappedCategoryToTheTaskEditScreen()
	{
		// A new task is opened, so after one pick the category entries area should hold just that
		// category.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setClass(m_context, TaskActivity.class);
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
		idle();
		task.findViewById(R.id.button_category_add).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(task).getNextStartedActivityForResult();
		assertEquals(CategoryListActivity.class.getName(), pick.intent.getComponent().getClassName());

		// Built from the intent the task screen started, which puts the list in picker mode: a row
		// tap then finishes with RESULT_OK instead of opening the editor.
		CategoryListActivity picker = Robolectric.buildActivity(CategoryListActivity.class, pick.intent).setup().get();
		idle();
		ListView list = (ListView)picker.findViewById(android.R.id.list);
		tap(list, row(list, "Business"));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		// The picker's result code and result intent are passed to the task screen by hand,
		// because the two built activities are not linked.
		shadowOf(task).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		ViewGroup entries = (ViewGroup)task.findViewById(R.id.task_category_entries);
		assertEquals(1, entries.getChildCount());
		// The text of the single entry shows the category returned is the one tapped.
		assertEquals("Business", ((TextView)entries.getChildAt(0).findViewById(R.id.TextViewCategory)).getText().toString());
	}
}
