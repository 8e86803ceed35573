/*
 * Runs one end-to-end test on a single category that shares its id and the database state across
 * every stage, so the stages depend on running in order. It creates "Garden" on the edit screen
 * with a colour picked in the colour dialog and checks the stored colour. It then inserts tasks
 * straight through App.DB to check the category filter of getTasks, and finally deletes the
 * category from the edit screen's menu.
 */
package com.zaldanix.clusbsync.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.categories.CategoryEditActivity;
import com.zaldanix.clusbsync.dialogs.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Categories: created and coloured on the edit screen, assigned to a task, used as the task list's
 * filter, deleted from the edit screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends ProgramTest
{
	@Test
	public void categoryIsCreatedColouredAssignedFilteredAndDeleted()
	{
		Intent intent = new Intent(m_context, CategoryEditActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		ActivityController<CategoryEditActivity> controller = Robolectric.buildActivity(CategoryEditActivity.class, intent).setup();
		CategoryEditActivity activity = controller.get();
		((EditText)activity.findViewById(R.id.EditTextCategory)).setText("Garden");

		// Colour: the colour button opens the picker, a pick closes it
		activity.findViewById(R.id.ButtonColor).performClick();
		// The main looper is idled so that work posted by the click has run before the latest
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		ColorPickerDialog picker = (ColorPickerDialog)ShadowDialog.getLatestDialog();
		GridView grid = (GridView)picker.findViewById(R.id.GridView01);
		// getView builds a fresh cell for that position rather than using a laid-out child, so the
		// grid does not need to have been laid out; the click goes to the cell's inner layout.
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.LinearLayoutCategory).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The picked Android colour is kept and later compared, after conversion with
		// AndroidToColor, with what the database stores.
		int iPicked = picker.m_iColor;
		assertTrue(picker.m_bColorSet);

		// No Save is pressed here; finishing and tearing down the controller is relied on to store
		// the category, which the lookup below checks.
		activity.finish();
		controller.pause().stop().destroy();

		long lCategoryId = App.DB.getCategoryId("Garden");
		// 0 would mean no category with that name was stored.
		assertNotEquals(0, lCategoryId);
		Cursor cursor = App.DB.getCategory(lCategoryId);
		assertTrue(cursor.moveToFirst());
		assertEquals(com.zaldanix.clusbsync.database.Categories.AndroidToColor(iPicked), cursor.getString(cursor.getColumnIndex("color")));
		cursor.close();

		// Assign it to a task, and filter the task list by it
		ContentValues values = new ContentValues();
		values.put("subject", "Plant roses");
		// Both the single category field and the semicolon-wrapped multiCategory list are set,
		// since the task is inserted directly and not through the task screen.
		values.put("clxcategory", "Garden");
		values.put("multiCategory", ";Garden;");
		App.DB.insertTask(values);
		values = new ContentValues();
		// A second task with no category, so a count of exactly 1 below shows the filter leaves it
		// out.
		values.put("subject", "Pay bills");
		App.DB.insertTask(values);
		cursor = App.DB.getTasks(null, "Garden", null, 0, 0);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Plant roses", cursor.getString(cursor.getColumnIndex("subject")));
		cursor.close();

		// Delete it from its edit screen
		intent = new Intent(m_context, CategoryEditActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// ACTION_EDIT with the content URI ending in the category's id selects the record to open.
		intent.setData(android.net.Uri.parse("content://com.zaldanix.clusb/categories/" + lCategoryId));
		controller = Robolectric.buildActivity(CategoryEditActivity.class, intent).setup();
		// No confirmation is answered here, unlike on the list screen; the lookup returning 0
		// after teardown shows the menu item deleted the category.
		shadowOf(controller.get()).clickMenuItem(R.id.item_menu_delete);
		controller.pause().stop().destroy();
		assertEquals(0, App.DB.getCategoryId("Garden"));
	}
}
