/*
 * Starts components directly, one per test, and checks what each leaves behind through Robolectric
 * shadows. The SD-card receiver gets media broadcasts and logs them to shared preferences.
 * GenerateData adds sample records, counted before and after. ShakeSensor gets shadow
 * accelerometer events and launches a brightness activity. MountService gets a start delay that
 * only the main looper advances, and StcToastThread shows a toast once it is joined and the looper
 * idled.
 */
package com.zaldanix.clusbsync.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShakeSensor;
import com.zaldanix.clusbsync.helpers.GenerateData;
import com.zaldanix.clusbsync.helpers.MountService;
import com.zaldanix.clusbsync.helpers.StcToastThread;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The receiver, the services and the helpers that nothing in the program starts (or, as the USB mount, only on old systems): they work when started. */
@RunWith(RobolectricTestRunner.class)
public class OrphanComponentsTest extends ProgramTest
{
	@Test
	public void sdCardReceiverRecordsEachMediaBroadcastItGets()
	{
		// The system sends these with a file: Uri, which the manifest filter names; Robolectric
		// registers manifest filters by action only, so here they go without one.
		m_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		m_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
		idle();
		SharedPreferences intents = m_context.getSharedPreferences("intents", Context.MODE_PRIVATE);
		// ReceivedEvents holds one "HH:mm:ss action" line per broadcast, separated by "\r\n".
		// Splitting the empty default gives one element, so a length of 2 means both broadcasts
		// were logged.
		String[] lines = intents.getString("ReceivedEvents", "").split("\r\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d\\d:\\d\\d:\\d\\d " + Intent.ACTION_MEDIA_MOUNTED));
		assertTrue(lines[1], lines[1].endsWith(" " + Intent.ACTION_MEDIA_UNMOUNTED));
	}

	/**
	 * Returns the row count and closes the cursor, so a query can be counted inline.
	 */
	private static int count(Cursor cursor)
	{
		int iCount = cursor.getCount();
		cursor.close();
		return iCount;
	}

	@Test
	public void generateDataFillsTheDatabaseWithSampleRecordsLinkedToItsContacts()
	{
		int iContacts = count(App.DB.getContacts(new String[] {"_id"}, null, null));
		// The pattern ";%;" matches values that start and end with ';', so only records with a
		// filled contact-link list are counted.
		int iEvents = count(App.DB.getEvents(new String[] {"_id"}, "multiContactIds LIKE ?", new String[] {";%;"}, null));
		int iTasks = count(App.DB.getTasks(new String[] {"_id"}, "multiContactIds LIKE ?", new String[] {";%;"}, null));
		// Counts are taken before and after generation, so records already present do not change
		// the expected increases of 500, 300 and 200.
		new GenerateData(m_context).generateRecords();
		assertEquals(iContacts + 500, count(App.DB.getContacts(new String[] {"_id"}, null, null)));
		Cursor cursor = App.DB.getContacts(new String[] {"_id"}, null, null);
		// The last row of the query is taken as a generated contact, and its email and phone are
		// checked against the generated formats.
		cursor.moveToLast();
		long lLast = cursor.getLong(0);
		cursor.close();
		cursor = App.DB.getContact(lLast, new String[] {"_id", "emailValue1", "phoneValue1"});
		cursor.moveToFirst();
		assertTrue(cursor.getString(1), cursor.getString(1).matches("[A-Za-z]+@[A-Za-z]+\\.com"));
		assertTrue(cursor.getString(2), cursor.getString(2).matches("\\(\\d{3}\\) \\d{3}-\\d{4}"));
		cursor.close();
		assertEquals(iEvents + 300, count(App.DB.getEvents(new String[] {"_id"}, "multiContactIds LIKE ?", new String[] {";%;"}, null)));
		assertEquals(iTasks + 200, count(App.DB.getTasks(new String[] {"_id"}, "multiContactIds LIKE ?", new String[] {";%;"}, null)));
	}

	/**
	 * Sends every registered listener one accelerometer reading: x as given, y at 9.8 for gravity,
	 * z at 0.
	 */
	private static void shake(float x)
	{
		SensorManager manager = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(System.nanoTime()).setValues(new float[] {x, 9.8f, 0f}).build());
	}

	@Test
	public void shakeSensorBrightensTheScreenOnAShakeAndRestoresItWhenStopped()
	{
		ShadowSensorManager sensors = shadowOf((SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE));
		// An accelerometer is registered on the shadow manager before the service is created, so
		// getDefaultSensor has one to return.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Brightness 100 is the value the service must put back when it is destroyed.
		Settings.System.putInt(m_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);

		ServiceController<ShakeSensor> service = Robolectric.buildService(ShakeSensor.class).create().startCommand(0, 1);
		assertTrue(sensors.hasListener(service.get()));

		// A gentle move stays under the threshold; a shake (forces 30 + 30 > 50) brightens.
		shake(0f);
		shake(5f);
		assertEquals(null, shadowOf(m_context).getNextStartedActivity());
		// The 35 follows a 5 and is followed by a 5, giving the two changes of 30 the comment
		// above adds up.
		shake(35f);
		shake(5f);
		Intent bright = shadowOf(m_context).getNextStartedActivity();
		assertNotNull(bright);
		assertEquals(ShakeSensor.ShakeSensorActivity.class.getName(), bright.getComponent().getClassName());
		// 255 is the top of the brightness scale, and it matches the window brightness of 1.0
		// checked below.
		assertEquals(255, bright.getIntExtra(ShakeSensor.ShakeSensorActivity.EXTRA_BRIGHTNESS, 0));
		assertEquals(m_context.getString(R.string.shake_bright_on), ShadowToast.getTextOfLatestToast());

		// The activity writes the setting and closes itself.
		ActivityController<ShakeSensor.ShakeSensorActivity> activity = Robolectric.buildActivity(ShakeSensor.ShakeSensorActivity.class, bright).setup();
		assertEquals(255, Settings.System.getInt(m_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
		assertEquals(1.0f, activity.get().getWindow().getAttributes().screenBrightness, 0.0001f);
		// Advancing the main looper by 300 ms runs the activity's delayed close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(activity.get().isFinishing());

		// Stopping the service puts the saved brightness back.
		service.destroy();
		Intent restore = shadowOf(m_context).getNextStartedActivity();
		assertEquals(100, restore.getIntExtra(ShakeSensor.ShakeSensorActivity.EXTRA_BRIGHTNESS, 0));
		assertEquals(m_context.getString(R.string.shake_bright_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mountServiceWaitsOutItsDelayWithoutHoldingTheMainThread()
	{
		// The 10000 delay matches the 10000 ms the looper is advanced below.
		Intent start = new Intent(m_context, MountService.class).putExtra(MountService.EXTRA_MOUNT_DELAY, 10000);
		long lStart = System.nanoTime();
		ServiceController<MountService> service = Robolectric.buildService(MountService.class, start).create().startCommand(0, 1);
		// 5000000000 ns is 5 seconds, half of the 10-second delay, so a start that slept through
		// the delay on this thread would fail here.
		assertTrue("the start command returns at once", System.nanoTime() - lStart < 5000000000L);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		// After the delay the service does its job (nothing to mount on this system) and stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(MountService.Instance);
	}

	@Test
	public void toastThreadShowsTheRecordCount() throws InterruptedException
	{
		StcToastThread thread = new StcToastThread(m_context, 10);
		thread.start();
		// The thread is joined and then idle() runs, so the toast it posts is shown before it is
		// read.
		thread.join();
		idle();
		assertEquals("Update 10 event records", ShadowToast.getTextOfLatestToast());
	}
}
