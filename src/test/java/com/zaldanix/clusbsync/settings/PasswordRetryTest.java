/*
 * Sets the privacy password twice on the privacy screen through setPassword. The first attempt
 * uses two entries that differ, which must leave the stored privatePassword empty; the second uses
 * two alike entries, which must store it. Both attempts run the same dialog sequence, so the
 * second relies on the first having stored nothing.
 */
package com.zaldanix.clusbsync.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.PrivateOptionsActivity;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A privacy password typed differently once is taken when it is then typed twice alike. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRetryTest extends ProgramTest
{
	@Test
	public void passwordMistypedOnceIsTakenWhenTypedTwiceAlike()
	{
		ActivityController<PrivateOptionsActivity> privacy = Robolectric.buildActivity(PrivateOptionsActivity.class, new Intent(m_context, PrivateOptionsActivity.class)).setup();
		// The entries differ by one letter, so the dialog must refuse them and privatePassword
		// keeps its empty default.
		setPassword(privacy.get(), "rosebud", "rosebug");
		assertEquals("", App.getPrefStr("privatePassword", ""));
		setPassword(privacy.get(), "rosebud", "rosebud");
		assertEquals("rosebud", App.getPrefStr("privatePassword", ""));
		privacy.pause().stop().destroy();
	}

	/** The password button, the choice of a password (not a code), then the two entries. */
	private static void setPassword(PrivateOptionsActivity activity, String sPassword, String sAgain)
	{
		// Each step idles the main looper so the dialog opened by the previous click is the latest
		// dialog when it is cast.
		activity.findViewById(R.id.SettingsClickablePrivacyPassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PasswordDialog dialog = (PasswordDialog)ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.EditTextPassword)).setText(sPassword);
		((EditText)dialog.findViewById(R.id.EditTextReenterPassword)).setText(sAgain);
		// Pressing OK submits both entries; the caller then reads the stored preference to see
		// whether they were taken.
		dialog.findViewById(R.id.ButtonOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
