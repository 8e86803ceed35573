/*
 * Drives a mail import from start to finish under Robolectric. A JSON mail is registered as the
 * stream behind a content URI, and the exported TransparentActivity is started with that URI and
 * the add-from-email dialog extra. The calendar choice in its option list leads to EventActivity,
 * and saving there must leave one matching event row. Each step is followed by idle(), so work
 * posted to the main looper has run before the next check.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The companion mail app hands a mail (its exported JSON, read through its content URI)
 * to TransparentActivity's import prompt, which makes an event of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public class MailImportTest extends ProgramTest
{
	@Test
	public void mailFromTheCompanionAppBecomesAnEvent() throws Exception
	{
		// Another app may start the import prompt
		ComponentName prompt = new ComponentName(m_context.getPackageName(), TransparentActivity.class.getName());
		// Flags 0 is enough, since only the exported bit of the manifest entry is read.
		ActivityInfo info = m_context.getPackageManager().getActivityInfo(prompt, 0);
		assertTrue("the import prompt is open to other apps", info.exported);

		// The mail as the mail app serves it
		Uri mail = Uri.parse("content://com.zaldanix.k9email.provider/messages/7");
		String sJson = "{\"Subject\":\"Quarterly review\",\"From\":[\"Ann Lee <ann@example.org>\"],\"Body\":\"See you at ten.\",\"SentDate\":\"2024-05-02 09:30:00\"}";
		// The content resolver shadow answers reads of this URI with these UTF-8 bytes, so the
		// prompt gets the JSON when it opens the data URI.
		shadowOf(m_context.getContentResolver()).registerInputStream(mail, new ByteArrayInputStream(sJson.getBytes("UTF-8")));
		Intent intent = new Intent().setComponent(prompt).setData(mail)
			.putExtra(TransparentActivity.EXTRA_DISPLAY_DIALOG, TransparentActivity.DIALOG_ADD_FROM_EMAIL)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The URI read grant is added as another app would send it, and the activity is built from
		// that same intent.
		TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
		idle();

		// The user makes an event of it
		GenericOptionList choice = null;
		// Keeps the last GenericOptionList that is still showing among all dialogs shown so far.
		// If none is showing, choice stays null and the next line throws.
		for(android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if(dialog instanceof GenericOptionList && dialog.isShowing())
				choice = (GenericOptionList)dialog;
		ListView options = (ListView)choice.findViewById(R.id.ListViewOptions);
		int i = 0;
		// Walks the rows until one reads exactly as the calendar string. If no row matches,
		// getItem is asked past the end and the test fails there rather than clicking another row.
		while(!String.valueOf(options.getAdapter().getItem(i)).equals(m_context.getString(R.string.calendar)))
			i++;
		shadowOf(options).performItemClick(i);
		idle();
		// The prompt starts the editor for a result, so its intent is taken from the shadow's
		// for-result queue. The editor is then built from that intent.
		Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(EventActivity.class.getName(), add.getComponent().getClassName());
		EventActivity edit = Robolectric.buildActivity(EventActivity.class, add).setup().get();
		idle();
		// The subject field already holds the mail's Subject value before saving, so the JSON was
		// read and mapped.
		assertEquals("Quarterly review", ((EditText)edit.findViewById(R.id.event_subject)).getText().toString());
		click(edit, TitleBarHelper.TITLEBAR_SAVE);

		// Counting rows by subject after the save: exactly one means the event was stored once.
		Cursor cursor = App.DB.getEvents(new String[] {"_id"}, "subject=?", new String[] {"Quarterly review"}, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
	}
}
