/*
 * Covers two ways the program is reached from outside. One is the end of an incoming call from a
 * known number, which ends in a prompt to add a journal entry. The other is a push message that
 * carries a dial command. The call test sends phone-state broadcasts to the receiver, then sends
 * the call-end intent to the companion screen. It follows the activities started from there
 * through the prompt to the history editor. The push test calls the messaging service directly and
 * checks that a repeated message id starts nothing.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.GenericBroadcastReceiver;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.other.DejaHelperActivity;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.services.FirebaseMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Post-call journal offered after an incoming call; push commands. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class CallPushTest extends ProgramTest
{
	/**
	 * Sends a phone-state broadcast addressed to GenericBroadcastReceiver and idles, so its
	 * handling is done before the caller checks anything.
	 */
	private static void phoneState(String sState, String sNumber)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.setClass(app, GenericBroadcastReceiver.class);
		intent.putExtra(TelephonyManager.EXTRA_STATE, sState);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, sNumber);
		app.sendBroadcast(intent);
		idle();
	}

	@Test
	public void incomingCallFromKnownNumberOffersJournalEntry()
	{
		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		App.setPrefLong("addCallJournals", 3); // prompt for known numbers
		ContentValues values = new ContentValues();
		values.put("firstName", "Zebulon");
		values.put("lastName", "Quirk");
		values.put("fullName", "Zebulon Quirk");
		// The contact stores a formatted number, while the call reports bare digits; the prompt
		// naming the contact shows that the two are matched.
		values.put("phoneValue1", "(555) 123-4567");
		App.DB.insertContact(values);

		// Caller ID runs through the DejaHelper companion (DejaHelper.useDejaHelper() is always
		// true), so the phone-state broadcast leaves the call to it ...
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
		// The broadcast path leaves no last incoming call stored, as the check below requires.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertNull(App.getLocalSetting(app, "lastIncommingCall", null));
		// ... and the companion's call-end message, started as a screen of this package (as
		// DejaHelper reaches the companion), offers the journal entry
		Intent callEnd = new Intent("com.zaldanix.clusbsync.action.CALL_END");
		// Limiting the intent to this package makes the resolve below look only at the program's
		// own screens.
		callEnd.setPackage(app.getPackageName());
		callEnd.putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234567");
		callEnd.putExtra("com.zaldanix.dejahelper.extra.INCOMING", true);
		// Resolving first confirms that the manifest routes the call-end action to
		// DejaHelperActivity before the screen is built with the same intent.
		ResolveInfo host = app.getPackageManager().resolveActivity(callEnd, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull("a screen of the program takes the companion's messages", host);
		assertEquals(DejaHelperActivity.class.getName(), host.activityInfo.name);
		// The screen handles the message and finishes straight away.
		assertTrue(Robolectric.buildActivity(DejaHelperActivity.class, callEnd).setup().get().isFinishing());
		idle();

		// The first activity started after the call end must be the transparent screen, with
		// display-dialog value 2.
		Intent offer = shadowOf(app).getNextStartedActivity();
		assertNotNull("the journal entry is offered", offer);
		assertEquals(TransparentActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals(2, offer.getIntExtra(TransparentActivity.EXTRA_DISPLAY_DIALOG, 0));

		TransparentActivity prompt = Robolectric.buildActivity(TransparentActivity.class, offer).setup().get();
		AlertDialog ask = null;
		// All shown dialogs are searched instead of only the latest, and the prompt is picked out
		// by its message naming the caller.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("journal entry for Zebulon Quirk"))
				ask = (AlertDialog) d;
		assertNotNull("the journal entry for the caller is offered", ask);
		// Confirming the prompt starts further activities from the prompt screen, read back in
		// order.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent journal = shadowOf(prompt).getNextStartedActivity();
		// (the backup-folder request that the start makes comes first)
		while (journal != null && journal.getComponent() == null)
			journal = shadowOf(prompt).getNextStartedActivity();
		// Once starts without a component are skipped, the next one must open the history editor
		// for insert.
		assertEquals(HistoryEditActivity.class.getName(), journal.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, journal.getAction());
	}

	@Test
	public void pushMessageRunsItsCommandOnce()
	{
		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		// A device with Play services, registered for push (the stand-in hands out no token)
		PackageInfo gms = new PackageInfo();
		// An installed package with the Play services name and a stored fcmId are in place before
		// the message arrives.
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		App.setPrefStr("fcmId", "registered");

		// The data carries the action, the phone number and the message id. The id, 42, is what
		// makes the second delivery a duplicate.
		Bundle data = new Bundle();
		data.putString("DPC.FCM.Action", "Action.Call");
		data.putString("DPC.FCM.Phone", "555-123-4567");
		data.putString("DPC.FCM.ID", "42");
		FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
		service.onMessageReceived(new RemoteMessage(data));
		idle();
		Intent started;
		Intent dial = null;
		// All started activities are drained and the last dial or call intent is kept, so other
		// starts in between do not affect the check.
		while ((started = shadowOf(app).getNextStartedActivity()) != null)
		{
			if (Intent.ACTION_DIAL.equals(started.getAction()) || Intent.ACTION_CALL.equals(started.getAction()))
				dial = started;
		}
		assertNotNull("the push command places the call", dial);
		assertTrue(dial.getData().toString(), dial.getData().getSchemeSpecificPart().contains("555-123-4567"));

		// The same message id again is ignored
		service.onMessageReceived(new RemoteMessage(data));
		idle();
		// The same bundle, id included, goes to the same service a second time, and no new
		// activity may be started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
