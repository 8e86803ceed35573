package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.database.Memos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * USB packet sync. The PC peer is the test's own thread working in the folder the
 * phone shares over USB (USBPacketSync.getSyncDataPath: the database folder's
 * "USBPacketSync-<sync start>"): the phone writes its changes as DejaOfficeD<type>_<n>.txt
 * (JSON Inserts/Updates/Deletes) and DejaOfficeC.txt, then waits; the PC reads them, writes its
 * status DejaOfficeS.txt and its changes as DejaOfficeP<type>_<n>.txt, and deletes
 * DejaOfficeC.txt, upon which the phone reads the PC's packets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
@ProgramTest.StartsItself
public class USBPacketSyncTest extends ProgramTest
{
	/** The PC's side of one sync: it reads the phone's packets in folder and writes its own there. */
	private interface PC
	{
		void answer(File folder) throws Exception;
	}

	/** Starts the program for a USB packet sync of memos, as the settings screen leaves it. */
	private static Application startForMemoSync()
	{
		Application context = RuntimeEnvironment.getApplication();
		App.openDatabase(context, true);
		App.initialize(context);
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("syncType", 10);
		App.setPrefLong("usbpacketSyncM", 1);
		App.setPrefLong("syncAndroidContactsToPC", 0);
		App.setPrefLong("syncAndroidCalendarToPC", 0);
		return context;
	}

	/**
	 * Presses Sync on the main screen and runs the sync service to its end, while the PC, once the
	 * phone has written DejaOfficeC.txt, answers, writes its status and deletes DejaOfficeC.txt.
	 */
	private static void syncWithPC(Application context, PC pcSide) throws Exception
	{
		final File home = new File(App.getStorageLocationDb(context));
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread pc = new Thread(() -> {
			try
			{
				File complete = null;
				long lEnd = System.currentTimeMillis() + 60000;
				while (complete == null && System.currentTimeMillis() < lEnd)
				{
					File[] folders = home.listFiles((dir, name) -> name.startsWith("USBPacketSync-"));
					if (folders != null)
						for (File f : folders)
							if (new File(f, "DejaOfficeC.txt").exists())
								complete = new File(f, "DejaOfficeC.txt");
					Thread.sleep(50);
				}
				File folder = complete.getParentFile();
				pcSide.answer(folder);
				JSONObject status = new JSONObject().put("App", "TestPC").put("Version", 5000).put("Registered", false).put("Logging", false);
				write(new File(folder, "DejaOfficeS.txt"), status.toString());
				assertTrue(complete.delete());
			}
			catch (Throwable t) { failure.set(t); }
		});
		pc.start();

		DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(context, DejaLink.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		dejaLink.onClickSync();
		Intent service = null;
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
			if (USBPacketSyncService.class.getName().equals(i.getComponent().getClassName()))
				service = i;
		USBPacketSyncService syncService = Robolectric.buildService(USBPacketSyncService.class, service).create().startCommand(0, 1).get();
		long lEnd = System.currentTimeMillis() + 90000;
		while (!shadowOf(syncService).isStoppedBySelf() && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		pc.join(1000);
		if (failure.get() != null)
			throw new AssertionError(failure.get());
		assertTrue("sync did not end", shadowOf(syncService).isStoppedBySelf());
	}

	/** A USB packet sync exports the phone's memo and imports the PC's. */
	@Test
	public void usbPacketSyncImportsAndExports() throws Exception
	{
		Application context = startForMemoSync();
		ContentValues values = new ContentValues();
		values.put(Memos.Fields.SUBJECT, "Phone memo");
		values.put(Memos.Fields.NOTE, "written on the phone");
		values.put(Memos.Fields.MODIFIED_HH, System.currentTimeMillis());
		App.DB.insertMemo(values);

		final AtomicReference<String> phonePacket = new AtomicReference<String>();
		syncWithPC(context, folder -> {
			phonePacket.set(new String(Files.readAllBytes(new File(folder, "DejaOfficeDM_1.txt").toPath()), StandardCharsets.UTF_8));
			JSONObject memo = new JSONObject().put("Id", "PC-1").put("Subject", "PC memo").put("Note", "written on the PC");
			write(new File(folder, "DejaOfficePM_1.txt"), new JSONObject().put("Inserts", new JSONArray().put(memo)).toString());
		});

		// Phone to PC: the memo as an insert of the memo packet
		JSONObject sent = new JSONObject(phonePacket.get());
		assertEquals("Phone memo", sent.getJSONArray("Inserts").getJSONObject(0).getString("Subject"));
		// PC to phone: the PC's memo is in the phone's database
		Cursor c = App.DB.getMemos(Memos.Fields.FIELDS_ALL, Memos.Fields.SUBJECT + "=?", new String[] {"PC memo"}, null, (String)null);
		assertEquals(1, c.getCount());
		c.close();
	}

	/**
	 * A sync with more changes than one packet holds (UPDATE_BATCH_SIZE) sends every
	 * change once.
	 */
	@Test
	public void changesOverOneBatchReachThePCOnce() throws Exception
	{
		Application context = startForMemoSync();
		// 130 memos the PC has (they carry its id) changed on the phone, 3 new ones (read first, so
		// they are queued before the first batch goes), 2 deleted
		long lNow = System.currentTimeMillis();
		for (int i = 0; i < 130; i++)
			insertMemo("Changed " + i, "w-" + i, lNow + i);
		for (int i = 0; i < 3; i++)
			insertMemo("New " + i, null, lNow - 1000 + i);
		for (int i = 0; i < 2; i++)
			App.deleteMemo(context, insertMemo("Deleted " + i, "w-del-" + i, lNow));

		final List<String> updates = new ArrayList<String>();
		final List<String> inserts = new ArrayList<String>();
		final List<String> deletes = new ArrayList<String>();
		syncWithPC(context, folder -> {
			for (int n = 1; new File(folder, "DejaOfficeDM_" + n + ".txt").exists(); n++)
			{
				JSONObject packet = new JSONObject(new String(Files.readAllBytes(new File(folder, "DejaOfficeDM_" + n + ".txt").toPath()), StandardCharsets.UTF_8));
				ids(packet.optJSONArray("Updates"), updates);
				ids(packet.optJSONArray("Inserts"), inserts);
				ids(packet.optJSONArray("Deletes"), deletes);
			}
		});

		assertEquals(130, updates.size());
		assertEquals(130, new HashSet<String>(updates).size());
		assertEquals(3, inserts.size());
		assertEquals(new HashSet<String>(Arrays.asList("w-del-0", "w-del-1")), new HashSet<String>(deletes));
		assertEquals(2, deletes.size());
	}

	private static void ids(JSONArray records, List<String> into) throws Exception
	{
		for (int i = 0; records != null && i < records.length(); i++)
			into.add(records.getJSONObject(i).getString("Id"));
	}

	private static long insertMemo(String sSubject, String sWirelessId, long lModified)
	{
		ContentValues values = new ContentValues();
		values.put(Memos.Fields.SUBJECT, sSubject);
		if (sWirelessId != null)
			values.put(Memos.Fields.WIRELESSID, sWirelessId);
		values.put(Memos.Fields.MODIFIED_HH, lModified);
		return App.DB.insertMemo(values);
	}

	private static void write(File file, String s) throws Exception
	{
		Files.write(file.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
