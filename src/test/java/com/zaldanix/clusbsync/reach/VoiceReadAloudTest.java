/*
 * Exercises speech in both directions. VoiceHelper.processCommand turns a spoken sentence into a
 * new row and starts that row's editor, with the row id as the last segment of the editor intent's
 * data URI. VoiceCommand.parse is checked on its own for how "and" splits a name from an end time.
 * The read-aloud tests insert upcoming events, open the Today list's text-to-speech item and
 * complete the engine's initialisation by hand. The last test reaches into SpeechRecognition to
 * check that stopListening ends a listen thread.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.VoiceCommand;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.helpers.SpeechRecognition;
import com.zaldanix.clusbsync.helpers.VoiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Voice commands and read-aloud. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class VoiceReadAloudTest extends ProgramTest
{
	@Test
	public void spokenCommandsCreateTheRecordsTheyName()
	{
		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		VoiceHelper voice = new VoiceHelper(app);

		voice.processCommand("Add a task call the plumber");
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), edit.getComponent().getClassName());
		// The subject is the text after the command words, read back from the row the started
		// editor points at.
		assertEquals("call the plumber", field(App.DB.getTask(Long.parseLong(edit.getData().getLastPathSegment())), "subject"));

		voice.processCommand("Add a DejaContact John Smith");
		edit = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactEditActivity.class.getName(), edit.getComponent().getClassName());
		Cursor contact = App.DB.getContact(Long.parseLong(edit.getData().getLastPathSegment()));
		// Only the first word of the name lands in firstName.
		assertEquals("John", field(contact, "firstName"));

		// A spoken birthday is stored in the birthday column, as yyyyMMdd text
		voice.processCommand("Add a DejaContact Jane Doe birthday June 14 1980");
		edit = shadowOf(app).getNextStartedActivity();
		contact = App.DB.getContact(Long.parseLong(edit.getData().getLastPathSegment()));
		// Stored as year, month and day digits with no separators.
		assertEquals("19800614", field(contact, "birthday"));

		// Text that names no command creates nothing
		voice.processCommand("lunch tomorrow");
		// No started activity means no editor was opened and no row was reported.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anAndBetweenNamesStaysInTheRecordName()
	{
		VoiceCommand command = VoiceCommand.parse("Add event lunch with Bob and Alice");
		assertEquals("lunch with Bob and Alice", command.getVariable(VoiceCommand.VARIABLE_NAME));
		// Without "at", the "and" opens no end time, so the whole phrase stays the name.
		assertFalse(command.hasVariable(VoiceCommand.VARIABLE_ENDTIME));
		assertEquals("call with Bob and Alice", VoiceCommand.parse("Add journal call with Bob and Alice").getVariable(VoiceCommand.VARIABLE_NAME));
		// "and at" still opens the end time
		assertTrue(VoiceCommand.parse("Add event lunch at 3 and at 5").hasVariable(VoiceCommand.VARIABLE_ENDTIME));
	}

	/**
	 * Reads one column of the first row as text and closes the cursor, so each cursor passed in is
	 * used only once. A cursor with no rows fails the assertion.
	 */
	private static String field(Cursor c, String sColumn)
	{
		assertTrue(c.moveToFirst());
		String s = c.getString(c.getColumnIndexOrThrow(sColumn));
		c.close();
		return s;
	}

	@Test
	public void readAloudSpeaksTheDaysEvents()
	{
		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("subject", "Zebulon lunch");
		// Starts a minute from now and ends within the hour, so the event is still ahead when the
		// list loads.
		values.put("startTimestampUTC", now + 60000L);
		values.put("endTimestampUTC", now + 3600000L);
		App.DB.insertEvent(values);

		TodayListActivity today = Robolectric.buildActivity(TodayListActivity.class, TodayListActivity.getLaunchIntent(app)).setup().get();
		idle();
		shadowOf(today).clickMenuItem(R.id.item_menu_tts_list);
		idle();
		// The menu click creates the engine, and the last instance Robolectric recorded is the one
		// the screen made.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		// Completes the engine's initialisation by calling its listener with SUCCESS. Speech is
		// checked only after that.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		// Exactly one utterance, and it names the inserted event.
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());
		assertTrue(shadowOf(tts).getLastSpokenText(), shadowOf(tts).getLastSpokenText().contains("Zebulon lunch"));
	}

	@Test
	public void stoppingReadAloudGivesBackTheMediaVolume() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to 7 before reading, so the check at the end shows the level was
		// given back. Flags 0 shows no volume UI.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("subject", "Zebulon lunch");
		values.put("startTimestampUTC", now + 60000L);
		values.put("endTimestampUTC", now + 3600000L);
		App.DB.insertEvent(values);
		// values keeps the same start and end times, so only the subject differs between the two
		// events.
		values.put("subject", "Zebulon tea");
		App.DB.insertEvent(values);

		TodayListActivity today = Robolectric.buildActivity(TodayListActivity.class, TodayListActivity.getLaunchIntent(app)).setup().get();
		idle();
		shadowOf(today).clickMenuItem(R.id.item_menu_tts_list);
		// The list loads on a thread; reading starts once it has loaded
		assertTrue(waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		// Only the first of the two events has been spoken at this point.
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());

		// OK on the read-aloud dialog stops the speech before its second event is read
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		idle();
		// After OK, the music volume must read 7 again, the level set at the start.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void stopListeningInterruptsAListenThreadThatOutlastsItsWait() throws Exception
	{
		SpeechRecognition speech = new SpeechRecognition(RuntimeEnvironment.getApplication());
		// A listen thread still busy after the 5 s stopListening waits for it
		final boolean[] interrupted = {false};
		Thread listen = new Thread(() -> { try { Thread.sleep(60000); } catch (InterruptedException e) { interrupted[0] = true; } });
		listen.start();
		// The sleeping thread and a set listening flag go straight into the private fields, so
		// stopListening acts on them with no recogniser started.
		ReflectionHelpers.setField(speech, "m_threadListen", listen);
		ReflectionHelpers.setField(speech, "m_bListening", true);
		speech.stopListening();
		// join waits at most 5 s more. An interrupted thread ends at once, so a passing run does
		// not take the full minute.
		listen.join(5000);
		assertTrue(interrupted[0]);
		// Once stopped, the object no longer reports that it is listening.
		assertFalse(speech.isListening());
	}
}
