/*
 * Walks one attachment through a contact's edit screen. A file is picked through the add button
 * and the documents source, saved with the contact, opened from a control in viewer mode, and
 * deleted on a fresh edit screen. The contact and the file are created directly. Each stage then
 * checks both the rows the control shows and the attachment records stored for the contact. Title
 * bar action 2 saves, and idle() after each step lets queued work finish before the next check.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A file attached to a contact: listed, opened and removed. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class AttachmentsTest extends ProgramTest
{
	/**
	 * Builds an edit intent whose data is the contacts content URI with the id appended. It idles
	 * after setup so the loaded contact and its attachments are shown when the screen is returned.
	 */
	private static ContactEditActivity edit(long lContact)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactEditActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContact)));
		ContactEditActivity activity = Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void fileAttachedToContactIsListedOpenedAndRemoved() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The class starts the program itself, so App is initialized here before App.DB is used.
		App.initialize(app);
		ContentValues values = new ContentValues();
		values.put("firstName", "Zebulon");
		values.put("lastName", "Quirk");
		values.put("fullName", "Zebulon Quirk");
		long contact = App.DB.insertContact(values);
		// The file sits in the app's cache directory and holds known text, which is compared later
		// with the copy made for sharing.
		File report = new File(app.getCacheDir(), "report.txt");
		try (FileOutputStream out = new FileOutputStream(report)) { out.write("quarterly numbers".getBytes("UTF-8")); }

		// Add: the control offers its sources, the document picker returns the file
		ContactEditActivity activity = edit(contact);
		// The add button opens a GenericOptionList of sources, read back as the latest dialog.
		AttachmentListControl control = (AttachmentListControl) activity.findViewById(R.id.attachmentListControl);
		control.findViewById(R.id.buttonAddAttachment).performClick();
		idle();
		GenericOptionList sources = (GenericOptionList) ShadowDialog.getLatestDialog();
		ListView options = (ListView) sources.findViewById(R.id.ListViewOptions);
		// The documents option is found by matching its label rather than by a fixed index, so the
		// order of the sources does not matter.
		int documents = 0;
		while (!((GenericOptionList.GenericOption) options.getAdapter().getItem(documents)).toString().contains(app.getString(R.string.documents)))
			documents++;
		shadowOf(options).performItemClick(documents);
		idle();
		// The picker is started for a result, wrapped in a chooser. Its result is fed back as a
		// file URI pointing at the report.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
		idle();
		LinearLayout list = (LinearLayout) control.findViewById(R.id.linearLayoutAttachmentList);
		assertEquals(1, list.getChildCount());
		assertEquals(1, control.getAttachments().size());
		assertTrue("the picked file stays where it was", report.exists());
		// The saved rows are then read by contact id with the same first argument, 1, that the
		// removal check uses.
		activity.onTitleBar(2); // save
		idle();
		ArrayList<Attachment.AttachmentInfo> saved = App.DB.getAttachmentInfos(1, contact);
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).Name, saved.get(0).Name.contains("report"));

		// Open: the saved attachment opens in a viewer through the file provider
		AttachmentListControl viewer = new AttachmentListControl(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.attachmentMode, "1").build());
		// A separate control built with attachmentMode "1" shows the saved entries; a click on one
		// of its rows starts a view intent.
		viewer.addAttachments(saved);
		View row = ((LinearLayout) viewer.findViewById(R.id.linearLayoutAttachmentList)).getChildAt(0);
		// Drains the activities started earlier, so the next one read is the one started by the
		// row click.
		while (shadowOf(app).getNextStartedActivity() != null)
			; // the picker started above
		row.performClick(); // the row opens its file
		Intent open = shadowOf(app).getNextStartedActivity();
		assertNotNull("the attachment opens", open);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// The file is offered through a content URI under the program's file provider authority,
		// and its bytes are copied under files/shared_files with the same name.
		assertEquals("content", open.getData().getScheme());
		assertEquals("com.zaldanix.clusbsync.fileprovider", open.getData().getAuthority());
		File shared = new File(new File(app.getFilesDir(), "shared_files"), "report.txt");
		assertEquals("quarterly numbers", new String(java.nio.file.Files.readAllBytes(shared.toPath()), "UTF-8"));

		// Remove
		activity = edit(contact);
		// The new edit screen reloads the contact, so the single row shown here comes from storage
		// and not from the earlier control.
		control = (AttachmentListControl) activity.findViewById(R.id.attachmentListControl);
		list = (LinearLayout) control.findViewById(R.id.linearLayoutAttachmentList);
		assertEquals(1, list.getChildCount());
		// The delete icon removes the row at once, but the stored record disappears only after the
		// save that follows.
		list.getChildAt(0).findViewById(R.id.ImageViewAttachmentDelete).performClick();
		assertEquals(0, list.getChildCount());
		activity.onTitleBar(2);
		idle();
		assertEquals(0, App.DB.getAttachmentInfos(1, contact).size());
	}
}
