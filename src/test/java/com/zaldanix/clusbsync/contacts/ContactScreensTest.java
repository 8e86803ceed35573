/*
 * Robolectric tests of the contact view screen, the edit screen and the contacts list's row menu,
 * each starting from a contact that addAda inserts straight through App.DB. The view screen is
 * opened by a VIEW intent on the contact's content URI and left idle, then the tests read its
 * texts and drawables and take the intents it starts from the context's queue. assertSeen asks for
 * more than visibility: a laid-out height and a top edge inside the window, so a collapsed view or
 * one pushed off screen fails. topField walks the edit screen's view tree to find the highest
 * shown field. ShadowActivityDialogs is installed as a shadow for every test in the class.
 */
package com.zaldanix.clusbsync.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The contact view and edit screens show what they hold. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public class ContactScreensTest extends ProgramTest
{
	/**
	 * The row is inserted directly, so displayText is supplied here rather than derived by the
	 * edit screen. It holds one phone, one address and a note for the view tests to find.
	 */
	private long addAda()
	{
		ContentValues values = new ContentValues();
		values.put("firstName", "Ada");
		values.put("lastName", "Lovelace");
		values.put("fullName", "Ada Lovelace");
		values.put("displayText", "Lovelace, Ada");
		values.put("companyName", "Analytical Engines");
		values.put("phoneValue1", "555-1234");
		values.put("phoneLabel1", 3);
		values.put("addrStreetAddress1", "12 Analytical St");
		values.put("addrCity1", "London");
		values.put("addrLabel1", 2);
		values.put("notes", "Met at the engine demonstration.");
		long lID = App.DB.insertContact(values);
		// A positive id is the only check that the insert succeeded.
		assertTrue(lID > 0);
		return lID;
	}

	private ContactViewActivity view(long lID)
	{
		// The id is appended to ClxContacts.CONTENT_URI, the URI form the view screen is opened
		// with.
		Intent intent = new Intent(m_context, ContactViewActivity.class).setAction(Intent.ACTION_VIEW)
				.setData(ContentUris.withAppendedId(ClxContacts.CONTENT_URI, lID));
		ContactViewActivity activity = Robolectric.buildActivity(ContactViewActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Shown, laid out with a height and inside the window. */
	private static void assertSeen(String sWhat, View view)
	{
		// The null check comes first so the later checks never dereference a missing view.
		assertNotNull(sWhat, view);
		assertTrue(sWhat + " shown", view.isShown());
		assertTrue(sWhat + " has a height", view.getHeight() > 0);
		// Only the vertical position is checked: the view's top must lie between 0 and the root
		// view's height; the horizontal position is not tested.
		int[] aiAt = new int[2];
		view.getLocationInWindow(aiAt);
		assertTrue(sWhat + " inside the window", aiAt[1] >= 0 && aiAt[1] < view.getRootView().getHeight());
	}

	@Test
	public void viewTabsReadAndTheNotesTabOpens()
	{
		ContactViewActivity activity = view(addAda());
		// The first tab's label must be the details string resource.
		assertEquals(m_context.getString(R.string.details), ((TextView)activity.findViewById(R.id.TextViewDetails)).getText().toString());
		assertSeen("details tab", activity.findViewById(R.id.TextViewDetails));
		assertSeen("notes tab", activity.findViewById(R.id.TextNotes));
		// The notes tab must carry some text before it is opened.
		assertTrue(((TextView)activity.findViewById(R.id.TextNotes)).getText().length() > 0);

		// Clicking the notes layout switches tabs, where the full note text must then be shown and
		// laid out.
		activity.findViewById(R.id.LayoutNotes).performClick();
		idle();
		TextView note = (TextView)activity.findViewById(R.id.TextViewNotes);
		assertEquals("Met at the engine demonstration.", note.getText().toString());
		assertSeen("note", note);
	}

	@Test
	public void viewShowsThePhoneAndTheAddress()
	{
		ContactViewActivity activity = view(addAda());
		View phone = activity.findViewById(R.id.LinearLayoutPhone1);
		// The stored phone text is shown unchanged in the first phone row.
		assertEquals("555-1234", ((TextView)phone.findViewById(R.id.TextViewValue)).getText().toString());
		assertSeen("phone value", phone.findViewById(R.id.TextViewValue));
		assertSeen("call icon", phone.findViewById(R.id.ImageViewCall));
		TextView address = (TextView)activity.findViewById(R.id.TextViewAddress1);
		assertEquals("12 Analytical St", address.getText().toString());
		assertSeen("address", address);

		// Tapped, the typed address (no coordinates) asks the map for the address, not for 0,0.
		activity.findViewById(R.id.LinearLayoutAddress1).performClick();
		// getNextStartedActivity takes the next intent from the context's queue of started
		// activities.
		String sMap = shadowOf(m_context).getNextStartedActivity().getDataString();
		// The URI keeps the 0,0 prefix and carries the address text in q=, so the check covers
		// both the prefix and a word of the street.
		assertTrue(sMap, sMap.startsWith("geo:0,0?q=") && sMap.contains("Analytical"));
	}

	/** The linked tab dates a multi-day all-day event from its own first day, also 14 hours ahead of UTC. */
	@Test
	public void linkedTabDatesAMultiDayAllDayEventFromItsFirstDay()
	{
		// The default zone is saved so finally can restore it; without that, later tests in the
		// same JVM would run in the changed zone.
		TimeZone zone = TimeZone.getDefault();
		// Changing the JVM default zone affects every formatter in the process, including the one
		// the screen uses.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		try
		{
			long lID = addAda();
			// The returned time is the event's first day, formatted below as the expected start
			// date.
			long lToday = addThreeDayAllDayEvent(lID);

			ContactViewActivity activity = view(lID);
			// LinearLayoutAll opens the linked tab.
			activity.findViewById(R.id.LinearLayoutAll).performClick();
			ListView links = (ListView)activity.findViewById(R.id.ListViewLinks);
			// The list fills from background work, so the loop polls for up to ten seconds and
			// stops as soon as a row is laid out; on a timeout getChildAt(0) is null and the test
			// fails on the next line.
			for(long lEnd = System.currentTimeMillis() + 10000; links.getChildCount() == 0 && System.currentTimeMillis() < lEnd; )
				waitABit();
			String sDates = ((TextView)links.getChildAt(0).findViewById(R.id.TextViewBottom)).getText().toString();
			// The row must begin with the medium date of the first day followed by " - ", so a
			// range that starts a day late fails.
			String sToday = ClxSimpleDateFormat.getMediumDateFormat(activity).format(lToday);
			assertTrue(sDates, sDates.startsWith(sToday + " - "));
		}
		finally
		{
			// Restores the zone even when an assertion throws.
			TimeZone.setDefault(zone);
		}
	}

	/** A web address is a link; tapped, it opens the address. */
	@Test
	public void webAddressOpensWhenTapped()
	{
		// The contact gets a web address through updateContact after insertion, in column urlURL1.
		long lID = addAda();
		ContentValues values = new ContentValues();
		values.put("urlURL1", "https://example.com/ada");
		App.DB.updateContact(lID, values);
		TextView url = (TextView)view(lID).findViewById(R.id.TextViewUrl1);
		// getUrls returns the text's URL spans; exactly one means the address was linked once.
		assertEquals(1, url.getUrls().length);
		// Calling the span's onClick directly fires the same VIEW intent a tap would.
		url.getUrls()[0].onClick(url);
		Intent started = shadowOf(m_context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/ada", started.getDataString());
	}

	/** A photo stored as the edit screen stores it shows in the view and on reopening the edit screen. */
	@Test
	public void savedPhotoShowsInTheViewAndTheEditScreen()
	{
		// The image is written under the pictures folder as picture_<id>.jpg; its 40 by 30 size
		// makes the width a marker for the checks below.
		long lID = addAda();
		assertTrue(App.saveImage(App.getStorageLocationPictures() + "picture_" + lID + ".jpg", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		ContentValues values = new ContentValues();
		// The column holds the file name under a ContactPictures prefix, the form the edit screen
		// stores.
		values.put("pictureFile", "ContactPictures/picture_" + lID + ".jpg");
		App.DB.updateContact(lID, values);
		// A width of 40 ties the view's drawable to the saved bitmap.
		assertEquals(40, ((BitmapDrawable)((ImageView)view(lID).findViewById(R.id.ImageViewPicture)).getDrawable()).getBitmap().getWidth());
		Intent intent = new Intent(m_context, ContactEditActivity.class).setAction(Intent.ACTION_EDIT)
				.setData(ContentUris.withAppendedId(ClxContacts.CONTENT_URI, lID));
		Activity edit = Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
		idle();
		assertEquals(40, ((BitmapDrawable)((ImageView)edit.findViewById(R.id.ImageButtonPicture)).getDrawable()).getBitmap().getWidth());
	}

	/** The shown EditText nearest the top of the window. */
	private static EditText topField(View view, EditText best)
	{
		// Depth-first walk; best carries the topmost shown EditText found so far and is passed
		// down into each child and returned.
		if(view instanceof EditText && view.isShown())
		{
			int[] aiView = new int[2], aiBest = new int[2];
			view.getLocationInWindow(aiView);
			if(best != null)
				best.getLocationInWindow(aiBest);
			// Strict less-than keeps the field met first in tree order when two share a top.
			if(best == null || aiView[1] < aiBest[1])
				best = (EditText)view;
		}
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				best = topField(((ViewGroup)view).getChildAt(i), best);
		return best;
	}

	/**
	 * bMini selects the compact edit layout through INTENTEXTRA_MINIEDIT; that layout's first-name
	 * field has a different id, so the caller passes the expected one.
	 */
	private void assertEditStartsWithTheName(long lID, boolean bMini, int iFirstNameID)
	{
		Intent intent = new Intent(m_context, ContactEditActivity.class).setAction(Intent.ACTION_EDIT)
				.setData(ContentUris.withAppendedId(ClxContacts.CONTENT_URI, lID)).putExtra(ContactEditActivity.INTENTEXTRA_MINIEDIT, bMini);
		Activity activity = Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
		idle();
		EditText top = topField(activity.getWindow().getDecorView(), null);
		// Resource entry names are compared instead of raw ids, so a failure reports readable
		// names.
		assertEquals(activity.getResources().getResourceEntryName(iFirstNameID), activity.getResources().getResourceEntryName(top.getId()));
		assertEquals("Ada", top.getText().toString());
		assertSeen("first name", top);
		// None of the template views are shown when editing a contact, while the plain category
		// button is.
		assertFalse("template category button", activity.findViewById(R.id.button_category_add_template).isShown());
		assertFalse("template name", activity.findViewById(R.id.editTextTemplateName).isShown());
		assertTrue("category button", activity.findViewById(R.id.button_category_add).isShown());
	}

	@Test
	public void editStartsWithTheNameAndShowsNoTemplateViews()
	{
		long lID = addAda();
		assertEditStartsWithTheName(lID, false, R.id.EditTextFirstName);
		assertEditStartsWithTheName(lID, true, R.id.EditTextFirstNameSummary);

		// An address typed as one text but given no label is labelled on opening, and the
		// contact still opens with its own name.
		ContentValues values = new ContentValues();
		// The address is stored only as free text with label 0, the state the opening step must
		// handle without disturbing the name field.
		values.put("addrFreeformAddress1", "12 Analytical St, London");
		values.put("addrLabel1", 0);
		App.DB.updateContact(lID, values);
		assertEditStartsWithTheName(lID, false, R.id.EditTextFirstName);
	}

	/** A long press on a row of the contacts list offers Edit and Delete; Delete, confirmed, removes the contact. */
	@Test
	public void listRowMenuOffersEditAndDeleteAndDeletes()
	{
		// Row 0 of the list is taken to be this contact.
		long lID = addAda();
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, new Intent(m_context, ContactsListActivity.class)).setup().get();
		// The long press on row 0 opens the options dialog, read below as the latest dialog.
		idle();
		((android.widget.ListView)list.findViewById(android.R.id.list)).getChildAt(0).performLongClick();
		idle();
		android.widget.ListView options = (android.widget.ListView)ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
		// Exactly two options, in the order Edit then Delete, checked by their labels.
		assertEquals(2, options.getAdapter().getCount());
		assertEquals(m_context.getString(R.string.edit), ((GenericOptionList.GenericOption)options.getAdapter().getItem(0)).m_sLabel);
		assertEquals(m_context.getString(R.string.Delete), ((GenericOptionList.GenericOption)options.getAdapter().getItem(1)).m_sLabel);
		// Picking index 1 chooses Delete, which opens a confirmation dialog; its positive button
		// confirms.
		options.performItemClick(options.getChildAt(1), 1, options.getAdapter().getItemId(1));
		idle();
		((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// An empty cursor from getContact means the row was deleted.
		android.database.Cursor cursor = App.DB.getContact(lID);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}
}
