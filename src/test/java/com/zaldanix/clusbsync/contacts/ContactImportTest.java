/*
 * Robolectric tests that drive the contact edit screen with intents and then check the contacts
 * table through App.DB. Each intent is built without a component and resolved against the manifest
 * by resolved() before it is given to buildActivity, so every import test also checks that the
 * edit screen is the activity the filters pick. The vCard tests write a fixed card to the cache
 * folder, then check both what the screen shows and what was stored. The import stores a row as
 * soon as the screen opens, and a cancelled edit removes that row again.
 */
package com.zaldanix.clusbsync.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** vCards opened (VIEW) or shared (SEND) to the contact edit screen, and contacts without a name. */
@RunWith(RobolectricTestRunner.class)
public class ContactImportTest extends ProgramTest
{
	/**
	 * The card's lines end in CRLF. The tests read back its name parts, company, e-mail and the
	 * digits of its phone after import.
	 */
	private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Babbage;Charles;;;\r\nFN:Charles Babbage\r\n"
			+ "ORG:Difference Engines\r\nTEL;TYPE=WORK:555-2468\r\nEMAIL;TYPE=INTERNET:charles@example.org\r\nEND:VCARD\r\n";

	/**
	 * Writes the card as UTF-8 bytes to a fixed file name in the cache folder, replacing any
	 * earlier copy, and returns a file URI that serves as VIEW data or as a SEND stream extra.
	 */
	private Uri vcardFile() throws Exception
	{
		File file = new File(m_context.getCacheDir(), "babbage.vcf");
		Files.write(file.toPath(), VCARD.getBytes("UTF-8"));
		return Uri.fromFile(file);
	}

	/** The activity the system picks for an intent without a component, by the manifest's filters. */
	private Intent resolved(Intent intent)
	{
		// Flag 0 asks for the best match among all filters; a null result means no manifest filter
		// takes this action and type.
		ResolveInfo info = m_context.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity takes " + intent, info);
		assertEquals(ContactEditActivity.class.getName(), info.activityInfo.name);
		// The copy keeps the action, data, type and extras and adds the resolved class, so
		// Robolectric starts exactly that activity.
		return new Intent(intent).setClassName(m_context, info.activityInfo.name);
	}

	/**
	 * Runs the selection over the _id column alone and returns the row count; a null selection
	 * counts every contact.
	 */
	private static int count(String sSelection, String... args)
	{
		Cursor cursor = App.DB.getContacts(new String[] {"_id"}, sSelection, args);
		int iCount = cursor.getCount();
		cursor.close();
		return iCount;
	}

	/**
	 * Works in two steps: the selection finds the first matching _id, then getContact reads that
	 * full row so every column can be read by name. Either assertion fails when nothing matches.
	 */
	private static ContentValues contact(String sSelection, String... args)
	{
		Cursor cursor = App.DB.getContacts(new String[] {"_id"}, sSelection, args);
		assertTrue(cursor.moveToFirst());
		long lID = cursor.getLong(0);
		cursor.close();
		cursor = App.DB.getContact(lID);
		ContentValues values = new ContentValues();
		assertTrue(cursor.moveToFirst());
		android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
		cursor.close();
		return values;
	}

	@Test
	public void vCardOpenedByViewIsImportedAndKeptOnSave() throws Exception
	{
		Intent view = resolved(new Intent(Intent.ACTION_VIEW).setDataAndType(vcardFile(), "text/x-vcard"));
		// setup() runs the activity through create, start and resume; idle() then lets queued work
		// finish before the fields are read.
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, view).setup().get();
		idle();
		assertEquals("Charles", ((EditText)edit.findViewById(R.id.EditTextFirstName)).getText().toString());
		ContentValues row = contact("fullName=?", "Charles Babbage");
		assertEquals("Babbage", row.getAsString("lastName"));
		assertEquals("Difference Engines", row.getAsString("companyName"));
		assertEquals("charles@example.org", row.getAsString("emailValue1"));
		// Only the digits are compared, because the stored phone may carry formatting; on failure
		// the message shows the stored value.
		assertTrue(row.getAsString("phoneValue1"), row.getAsString("phoneValue1").replaceAll("[^0-9]", "").equals("5552468"));
		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		assertTrue(edit.isFinishing());
		// Still exactly one row with this name after save, so saving the imported contact keeps
		// the row the import made instead of adding a second one.
		assertEquals(1, count("fullName=?", "Charles Babbage"));
	}

	@Test
	public void vCardSharedBySendIsImportedAndDroppedWhenTheEditIsCancelled() throws Exception
	{
		Intent send = resolved(new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, vcardFile()));
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, send).setup().get();
		idle();
		// The row already exists before any save, which shows the import itself inserts it.
		assertEquals(1, count("fullName=?", "Charles Babbage"));
		// Back asks whether to discard; the positive button confirms, and the row inserted on
		// import must then be gone.
		click(edit, TitleBarHelper.TITLEBAR_BACK);
		((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(edit.isFinishing());
		assertEquals(0, count("fullName=?", "Charles Babbage"));
	}

	@Test
	public void anExportedAddressWithoutStateZipOrCountryIsKeptOnImport() throws Exception
	{
		ContentValues eli = new ContentValues();
		eli.put("firstName", "Eli");
		eli.put("lastName", "Yale");
		eli.put("fullName", "Eli Yale");
		eli.put("addrLabel1", 2);
		eli.put("addrStreetAddress1", "9 Yale Ave");
		eli.put("addrCity1", "New Haven");
		long lID = App.DB.insertContact(eli);
		// createVCard returns a file path for the exported card; wrapping it as a file URI lets it
		// be opened like any other card file.
		Uri card = Uri.fromFile(new File(App.DB.createVCard(lID)));
		Robolectric.buildActivity(ContactEditActivity.class, resolved(new Intent(Intent.ACTION_VIEW).setDataAndType(card, "text/x-vcard"))).setup();
		idle();
		// Importing makes a new row with the same name, so the original id is excluded to read the
		// imported copy.
		ContentValues row = contact("fullName=? AND _id<>?", "Eli Yale", Long.toString(lID));
		assertEquals("9 Yale Ave", row.getAsString("addrStreetAddress1"));
		assertEquals("New Haven", row.getAsString("addrCity1"));
	}

	@Test
	public void aSendWithoutAVCardClosesTheScreenAndAddsNothing()
	{
		// The count before the share shows that the text share adds no row.
		int iBefore = count(null);
		Intent send = resolved(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just some text"));
		// Only create() runs, because the screen is expected to finish inside onCreate when the
		// SEND carries no vCard.
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, send).create().get();
		assertTrue(edit.isFinishing());
		assertEquals(iBefore, count(null));
	}

	@Test
	public void contactWithoutANameIsFiledUnderItsCompanyAndAnEmptyOneIsNotSaved()
	{
		int iBefore = count(null);
		// ACTION_INSERT with an explicit class opens an empty edit screen, bypassing intent
		// resolution.
		Intent add = new Intent(m_context, ContactEditActivity.class).setAction(Intent.ACTION_INSERT);
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, add).setup().get();
		((EditText)edit.findViewById(R.id.EditTextCompany)).setText("Nameless Ltd");
		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		ContentValues row = contact("companyName=?", "Nameless Ltd");
		// A contact with only a company is stored with an empty full name, and its display text
		// falls back to the company.
		assertEquals("", row.getAsString("fullName"));
		assertEquals("Nameless Ltd", row.getAsString("displayText"));
		assertEquals(iBefore + 1, count(null));

		// With nothing typed at all, saving stores no record.
		edit = Robolectric.buildActivity(ContactEditActivity.class, add).setup().get();
		// The same insert intent opens a second, untouched screen; saving it must finish the
		// screen without changing the count.
		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		assertTrue(edit.isFinishing());
		assertEquals(iBefore + 1, count(null));
	}
}
