/*
 * Checks that opening the contact, event and task screens with an insert action offers a template
 * and that choosing it produces one saved record. Three templates are stored first, with record
 * types 1, 2 and 3. A shared helper then drives each screen through the prompt, the pick and the
 * close. Finally the database is queried for the values each template carried. The helper idles
 * the main looper after each step, so queued dialog and save work finishes before anything is
 * read.
 */
package com.zaldanix.clusbsync.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Templates: a new contact, event and task opened for insert prompt for a template of their type;
 * picking one fills the screen, and closing the screen saves the new record with its values.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest extends ProgramTest
{
	@Test
	public void templateMakesNewContactEventAndTask()
	{
		// Each type number is paired with a table by the checks below: type 1's lastName is looked
		// up among contacts, type 2's subject among events and type 3's subject among tasks.
		addTemplate("Supplier", 1, "{\"lastName\":\"Acme Supplies\",\"company\":\"Acme\"}");
		addTemplate("Weekly review", 2, "{\"subject\":\"Weekly review\"}");
		addTemplate("Order stock", 3, "{\"subject\":\"Order stock\"}");

		// Each call finishes and destroys its screen before the next one is built, so
		// getLatestDialog in the next call reads the dialog shown by the new screen.
		newRecordFromTemplate(TaskActivity.class);
		newRecordFromTemplate(EventActivity.class);
		newRecordFromTemplate(ContactEditActivity.class);

		// Exactly one contact and one task must match, so a template applied twice or a record
		// saved twice fails here.
		Cursor cursor = App.DB.getContacts(new String[]{"_id"}, "lastName=?", new String[]{"Acme Supplies"}, null, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		cursor = App.DB.getTasks(new String[]{"_id"}, "subject=?", new String[]{"Order stock"}, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		// Events are looked up by subject through getInternalEvents, and at least one match is
		// enough.
		cursor = App.DB.getInternalEvents("Weekly review", null, null, 0);
		assertNotNull(cursor);
		assertTrue(cursor.getCount() >= 1);
		cursor.close();
	}

	/**
	 * Stores a template row directly; insertTemplate must return a positive row id or the test
	 * stops here.
	 */
	private void addTemplate(String sName, int iRecordType, String sJSON)
	{
		ContentValues values = new ContentValues();
		values.put("name", sName);
		values.put("recordType", iRecordType);
		values.put("data", sJSON);
		assertTrue(App.DB.insertTemplate(values) > 0);
	}

	/**
	 * Starts the screen with ACTION_INSERT, finds the template prompt, clicks its last entry, then
	 * finishes and destroys the screen so the new record is written.
	 */
	private void newRecordFromTemplate(Class<? extends Activity> cls)
	{
		Intent intent = new Intent(m_context, cls);
		intent.setAction(Intent.ACTION_INSERT);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		// Idling lets the screen post and show its template dialog before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(cls.getSimpleName() + " asks for a template", dialog);
		// An AlertDialog exposes its list directly; for any other dialog the list is searched for
		// in its decor view.
		ListView list = (dialog instanceof AlertDialog) ? ((AlertDialog)dialog).getListView() : null;
		if(list == null)
			list = findList(dialog.getWindow().getDecorView());
		// The first entry is "no template", the second the one template of this type
		int iPos = list.getCount() - 1;
		// With the two entries described above, getCount() - 1 is 1, the template. The row view
		// comes from the adapter itself because performItemClick needs a view, and none may be
		// laid out yet.
		list.performItemClick(list.getAdapter().getView(iPos, null, list), iPos, list.getAdapter().getItemId(iPos));
		shadowOf(Looper.getMainLooper()).idle();
		// A dialog still open after the pick is closed so that it does not outlive its screen.
		if(dialog.isShowing())
			dialog.dismiss();
		// finish() followed by pause, stop and destroy runs the closing path that saves the
		// record. The idle after it lets that work finish before the next screen or the database
		// checks.
		controller.get().finish();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search: returns the view itself if it is a ListView, otherwise the first match
	 * among its children in order, or null when the tree holds none.
	 */
	private static ListView findList(android.view.View view)
	{
		if(view instanceof ListView)
			return (ListView)view;
		if(view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup)view;
			for(int i = 0; i < group.getChildCount(); i++)
			{
				ListView list = findList(group.getChildAt(i));
				if(list != null)
					return list;
			}
		}
		return null;
	}
}
