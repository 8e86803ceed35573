/*
 * End-to-end Robolectric flows over the contacts screens. Each step takes the intent the previous
 * screen started and builds the next activity from it, instead of relying on a real back stack.
 * addContact fills the edit screen through its own widgets and dialogs (the address dialog, the
 * category picker's result and the date picker) and then saves. The tests read the stored row with
 * contact() and onlyContactId(), which expects exactly one contact. Call, SMS and e-mail actions
 * are checked as the intents the view screen starts, and clickable counts views with click
 * listeners to check which days of a month grid take a tap.
 */
package com.zaldanix.clusbsync.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.controls.MonthView;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.LocationAddressDialog;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The contacts screens: add, find, open, edit, call/SMS/e-mail, vCard import, delete. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends ProgramTest
{
	/**
	 * Only setText is used, with no key events, so nothing but the field's text listeners sees the
	 * change.
	 */
	private static void type(Activity activity, int iID, String sText)
	{
		((EditText)activity.findViewById(iID)).setText(sText);
	}

	/** A row of the contacts table, read through App.DB as the screens read it. */
	private static android.content.ContentValues contact(long lID)
	{
		// When no row matches, values stays empty, so later getAsString calls return null instead
		// of throwing.
		Cursor cursor = App.DB.getContact(lID);
		assertNotNull(cursor);
		android.content.ContentValues values = new android.content.ContentValues();
		if(cursor.moveToFirst())
			android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
		cursor.close();
		return values;
	}

	private static long onlyContactId()
	{
		// A null selection and null arguments read every contact; the count must be 1, so call
		// this only after a single add.
		Cursor cursor = App.DB.getContacts(new String[] {"_id"}, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		long lID = cursor.getLong(0);
		cursor.close();
		return lID;
	}

	private static ListView list(Activity activity)
	{
		return (ListView)activity.findViewById(android.R.id.list);
	}

	/** The row of LinearLayoutPhone1..10 that shows sNumber. */
	private static View phoneRow(Activity activity, String sNumber)
	{
		// The ten row ids are fixed. Each row's shown value is compared by digits only, so sNumber
		// must hold digits alone. A row without a TextViewValue is skipped, and null means no row
		// shows the number.
		int[] aiRows = {R.id.LinearLayoutPhone1, R.id.LinearLayoutPhone2, R.id.LinearLayoutPhone3, R.id.LinearLayoutPhone4, R.id.LinearLayoutPhone5,
				R.id.LinearLayoutPhone6, R.id.LinearLayoutPhone7, R.id.LinearLayoutPhone8, R.id.LinearLayoutPhone9, R.id.LinearLayoutPhone10};
		for(int iRow : aiRows)
		{
			View row = activity.findViewById(iRow);
			TextView text = (TextView)row.findViewById(R.id.TextViewValue);
			if(text != null && text.getText().toString().replaceAll("[^0-9]", "").equals(sNumber))
				return row;
		}
		return null;
	}

	/** Adds Ada Lovelace through the list's add button and the edit screen; returns the edit screen. */
	private ContactEditActivity addContact()
	{
		// The list's add button must start the edit screen with ACTION_INSERT; that intent is then
		// reused so the edit screen opens exactly as the list opens it.
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, new Intent(m_context, ContactsListActivity.class)).setup().get();
		click(list, TitleBarHelper.TITLEBAR_ADD);
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(ContactEditActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, add.getAction());

		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, add).setup().get();
		type(edit, R.id.EditTextFirstName, "Ada");
		type(edit, R.id.EditTextLastName, "Lovelace");
		type(edit, R.id.EditTextWorkPhone, "5551234");
		type(edit, R.id.EditTextMobilePhone, "5559876");
		type(edit, R.id.EditTextEmail1, "ada@example.org");

		// The address is typed in the address dialog the field opens.
		edit.findViewById(R.id.editTextWorkAddress).performClick();
		idle();
		// The latest dialog is the address dialog opened by the click on the address field.
		LocationAddressDialog address = (LocationAddressDialog)ShadowDialog.getLatestDialog();
		((EditText)address.findViewById(R.id.editTextStreet)).setText("12 Analytical St");
		((EditText)address.findViewById(R.id.editTextCity)).setText("London");
		// OK hands the typed street and city back to the edit screen.
		address.findViewById(R.id.buttonOK).performClick();
		idle();

		// The category comes back from the category picker.
		edit.findViewById(R.id.button_category_add).performClick();
		// The picker is started for a result; receiveResult returns a category under
		// extraCategoryName, the extra the edit screen reads back.
		Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extraCategoryName", "Business"));
		idle();

		// The birthday: the picker is moved to 10 Dec 1990 and confirmed.
		edit.findViewById(R.id.ButtonBirthday).performClick();
		idle();
		ClxDatePickerDialog date = (ClxDatePickerDialog)ShadowDialog.getLatestDialog();
		// initialize moves the picker to the given day before OK confirms it.
		date.initialize(1990, Calendar.DECEMBER, 10);
		date.findViewById(R.id.buttonOK).performClick();
		idle();

		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		// A finishing screen after save shows the save was accepted.
		assertTrue(edit.isFinishing());
		return edit;
	}

	@Test
	public void contactIsAddedFoundOpenedEditedAndItsLinkedRecordsShown()
	{
		addContact();
		long lID = onlyContactId();
		android.content.ContentValues row = contact(lID);
		// Each typed or picked value is read back from its own column; the birthday picked as
		// year, month and day is stored as an eight-digit year-month-day text, 1990 December 10
		// giving 19901210.
		assertEquals("Ada Lovelace", row.getAsString("fullName"));
		assertEquals("Business", row.getAsString("clxcategory"));
		assertEquals("ada@example.org", row.getAsString("emailValue1"));
		assertEquals("London", row.getAsString("addrCity1"));
		assertEquals("12 Analytical St", row.getAsString("addrStreetAddress1"));
		assertEquals("19901210", row.getAsString("birthday"));
		// Work phone (label 3) and mobile phone (label 2), stored as formatted.
		assertEquals("555-1234", row.getAsString("phoneValue1"));
		assertEquals(3, (int)row.getAsInteger("phoneLabel1"));
		assertEquals("555-9876", row.getAsString("phoneValue2"));
		assertEquals(2, (int)row.getAsInteger("phoneLabel2"));

		// The list shows it, and its search bar finds it by name and not by another name.
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, new Intent(m_context, ContactsListActivity.class)).setup().get();
		idle();
		// With no filter the list holds the one contact; a text that matches nothing empties it,
		// and a prefix of the last name brings it back.
		assertEquals(1, list(list).getAdapter().getCount());
		type(list, R.id.EditTextFilter, "Zed");
		idle();
		assertEquals(0, list(list).getAdapter().getCount());
		type(list, R.id.EditTextFilter, "Lovel");
		idle();
		assertEquals(1, list(list).getAdapter().getCount());

		// A tap opens it in the view screen.
		list(list).performItemClick(null, 0, lID);
		// The click passes no view and the contact's id as the row id; the view screen must be the
		// next activity started.
		idle();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(ContactViewActivity.class.getName(), view.getComponent().getClassName());

		// A memo linked to the contact shows on the view's linked tab.
		android.content.ContentValues memo = new android.content.ContentValues();
		// multiContactIds wraps the id in semicolons, so ";id;" links the memo to this one
		// contact.
		memo.put("subject", "Notes on the engine");
		memo.put("multiContactIds", ";" + lID + ";");
		App.DB.insert(Memos.CONTENT_URI, memo);
		ContactViewActivity viewer = Robolectric.buildActivity(ContactViewActivity.class, view).setup().get();
		idle();
		assertEquals("ada@example.org", ((TextView)viewer.findViewById(R.id.TextViewEmail1)).getText().toString());
		viewer.findViewById(R.id.LinearLayoutAll).performClick();
		idle();
		// The linked list is filled once the background build of the internal table is done.
		ListView links = (ListView)viewer.findViewById(R.id.ListViewLinks);
		// The adapter is set by background work, so the loop polls for up to ten seconds until it
		// exists.
		for(long lEnd = System.currentTimeMillis() + 10000; links.getAdapter() == null && System.currentTimeMillis() < lEnd; )
			waitABit();
		assertEquals(View.VISIBLE, links.getVisibility());
		assertEquals(1, links.getAdapter().getCount());

		// Edit from the view screen: the company is added and stored.
		click(viewer, TitleBarHelper.TITLEBAR_EDIT);
		// The view screen's edit button starts an ACTION_EDIT intent, which then opens the edit
		// screen filled with the stored name.
		Intent editIntent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editIntent.getAction());
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, editIntent).setup().get();
		assertEquals("Ada", ((EditText)edit.findViewById(R.id.EditTextFirstName)).getText().toString());
		type(edit, R.id.EditTextCompany, "Analytical Engines");
		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		// The added company is stored, and the full name stays unchanged by the edit.
		assertEquals("Analytical Engines", contact(lID).getAsString("companyName"));
		assertEquals("Ada Lovelace", contact(lID).getAsString("fullName"));
	}

	@Test
	public void callSmsAndEmailGoOutAsIntentsAndTheContactIsDeleted()
	{
		addContact();
		long lID = onlyContactId();
		// CALL_PHONE is granted so the call path can start; App.isCallSupported then decides
		// whether the intent is ACTION_CALL or ACTION_DIAL.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
		Intent view = new Intent(m_context, ContactViewActivity.class).setAction(Intent.ACTION_VIEW)
				.setData(android.content.ContentUris.withAppendedId(com.zaldanix.clusbsync.database.ClxContacts.CONTENT_URI, lID));
		ContactViewActivity viewer = Robolectric.buildActivity(ContactViewActivity.class, view).setup().get();
		idle();

		// The work phone row: call and SMS.
		View row = phoneRow(viewer, "5551234");
		// phoneRow finds the row by its digits, so the check does not depend on the order of phone
		// rows.
		assertNotNull(row);
		row.findViewById(R.id.ImageViewCall).performClick();
		idle();
		Intent call = shadowOf(viewer).getNextStartedActivity();
		assertEquals(App.isCallSupported() ? Intent.ACTION_CALL : Intent.ACTION_DIAL, call.getAction());
		// The tel URI carries the stored, formatted number.
		assertEquals("tel:555-1234", call.getData().toString());
		row.findViewById(R.id.ImageViewSMS).performClick();
		idle();
		Intent sms = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The pattern accepts either the sms: or smsto: scheme and the number with or without its
		// hyphen.
		assertTrue(sms.getData().toString(), sms.getData().toString().matches("smsto?:555-?1234"));

		// The e-mail address: a send to it.
		viewer.findViewById(R.id.TextViewEmail1).performClick();
		idle();
		Intent mail = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// EXTRA_EMAIL is a string array; its first entry must be the stored address.
		assertEquals("ada@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Delete asks first; Yes removes the row and closes the screen.
		viewer.onMenuItem(R.id.item_menu_delete);
		// onMenuItem is called directly with the delete item's id instead of opening the menu.
		idle();
		android.app.AlertDialog confirm = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// No contacts remain after the confirmation.
		Cursor cursor = App.DB.getContacts(new String[] {"_id"}, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		assertTrue(viewer.isFinishing());
	}

	/** How many views under view take a click. */
	private static int clickable(View view)
	{
		// Counts this view if it has a click listener, then adds the counts of all descendants
		// recursively; hidden views are counted too.
		int iCount = view.hasOnClickListeners() ? 1 : 0;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				iCount += clickable(((ViewGroup)view).getChildAt(i));
		return iCount;
	}

	@Test
	public void birthdayPickerOnJanuaryOffersOnlyJanuaryDays()
	{
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class,
				new Intent(m_context, ContactEditActivity.class).setAction(Intent.ACTION_INSERT)).setup().get();
		edit.findViewById(R.id.ButtonBirthday).performClick();
		idle();
		ClxDatePickerDialog date = (ClxDatePickerDialog)ShadowDialog.getLatestDialog();
		// December 2029, then the next-month arrow: January 2030, whose grid ends with February days.
		date.initialize(2029, Calendar.DECEMBER, 10);
		// From the initialized month, the right arrow moves the grid one month forward.
		date.findViewById(R.id.LinearLayoutRightArrow).performClick();
		idle();
		MonthView month = (MonthView)date.findViewById(R.id.monthViewMonth);
		// The month view is measured again at its current size with exact specs before its
		// children are counted.
		month.measure(View.MeasureSpec.makeMeasureSpec(month.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(month.getHeight(), View.MeasureSpec.EXACTLY));
		// One month grid, and only January's 31 days take a tap.
		assertEquals(1, month.getChildCount());
		// Only the 31 January cells have click listeners; the trailing days of the next month in
		// the same grid do not.
		assertEquals(31, clickable(month));
	}
}
