package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.Memos;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Wi-Fi sync with a PC. The phone is on Wi-Fi at 127.0.0.1; the test's PC peer
 * connects to the phone's Wi-Fi sync port (WifiSync.SERVER_PORT) and speaks the command protocol
 * as WifiSync reads and writes it: HTTP-like POSTs of clx_logon, clx_list, clx_update, clx_logoff
 * with form parameters, lists as tab-separated rows. Derived from the code: the PC learns of
 * records deleted on the phone from the ID list (MODE=idlist), which holds every record the phone
 * still has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
@ProgramTest.StartsItself
public class WifiSyncTest extends ProgramTest
{
	private static final String PASSWORD = "PEERPASS";

	/** A Wi-Fi sync with the PC adds, changes and deletes records both ways. */
	@Test
	public void wifiSyncBothWays() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		// A fresh database for this test: App keeps its open database across tests in one JVM
		App.openDatabase(context, true);
		App.initialize(context);
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("syncType", 3);
		App.setPrefStr("wifiPassword", PASSWORD);
		App.setPrefLong("syncAndroidContactsToPC", 0);
		App.setPrefLong("syncAndroidCalendarToPC", 0);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		long lLastSync = System.currentTimeMillis() - 120000L;
		long lOld = insertMemo("Phone old", "w-old", lLastSync - 60000);
		long lNew = insertMemo("Phone new", null, lLastSync + 60000);
		long lChanged = insertMemo("Phone changed", "w-changed", lLastSync + 60000);
		long lDeleted = insertMemo("Phone deleted", "w-deleted", lLastSync - 60000);
		App.deleteMemo(context, lDeleted);
		long lToChange = insertMemo("Before PC change", "w-tochange", lLastSync - 60000);
		long lToDelete = insertMemo("Deleted on PC", "w-todelete", lLastSync - 60000);
		java.io.File file = new java.io.File(App.getStorageLocationAttachments(context) + "note.txt");
		java.nio.file.Files.write(file.toPath(), "file content".getBytes("UTF-8"));
		ContentValues att = new ContentValues();
		att.put(Attachment.Fields.NAME, "note.txt");
		att.put(Attachment.Fields.FILE, "note.txt");
		att.put(Attachment.Fields.RECORD_TYPE, 4);
		att.put(Attachment.Fields.RECORDID, lNew);
		att.put(Attachment.Fields.SIZE, 12);
		final long lAttachment = App.DB.insertAttachment(att);

		// The program's start: DejaLink starts the Wi-Fi sync service, which listens for the PC
		Robolectric.buildActivity(DejaLink.class, new Intent(context, DejaLink.class)).setup();
		Intent service = null;
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
			if (WifiSyncService.class.getName().equals(i.getComponent().getClassName()))
				service = i;
		ServiceController<WifiSyncService> controller = Robolectric.buildService(WifiSyncService.class, service).create().startCommand(0, 1);

		final String sModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lLastSync));
		final Map<String, String> replies = new HashMap<String, String>();
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread pc = new Thread(() -> {
			try
			{
				// The listener answers the logon and hands over to the sync loop
				try (Socket s = connect())
				{
					replies.put("logon1", post(s, "clx_logon", "SOURCE=TestPC&BUILD=5000&OS=Linux&COMPUTERID=PC-1"));
				}
				// Then it logs on again to the sync loop, once that listens
				Socket s = null;
				while (s == null)
				{
					s = connect();
					try
					{
						replies.put("logon", post(s, "clx_logon", "SOURCE=TestPC&BUILD=5000&OS=Linux&COMPUTERID=PC-1"));
					}
					catch (java.io.IOException e)
					{
						// taken by the listener's socket as it closed
						s.close();
						s = null;
						Thread.sleep(100);
					}
				}
				try
				{
					replies.put("idlist", post(s, "clx_list", "CONDUIT=M&MODE=idlist&PASSWORD=" + PASSWORD));
					replies.put("changes", post(s, "clx_list", "CONDUIT=M&MODIFIED=" + sModified + "&PASSWORD=" + PASSWORD));
					// Records asked for by ID; an ID that is not a number is passed over
					replies.put("byids", post(s, "clx_list", "CONDUIT=M&IDS=temp1;" + lChanged + "&PASSWORD=" + PASSWORD));
					replies.put("update", post(s, "clx_update", "Command=Login&PASSWORD=" + PASSWORD + "&PERCENT=50\n"
						+ "Command=MemoAdd&UID=temp1&SUBJECT=PC new&NOTE=written on the PC\n"
						+ "Command=MemoChange&UID=" + lToChange + "&SUBJECT=After PC change&NOTE=changed on the PC\n"
						+ "Command=MemoDelete&UID=" + lToDelete + "\n"));
					// An attachment renamed on the PC: the parameters, a zero byte, then size 0 and no data
					replies.put("attachment", post(s, "clx_updateattachment", "PASSWORD=" + PASSWORD + "&ID=" + lAttachment
						+ "&FILENAME=renamed.txt&RECORDTYPE=M&RECORDID=" + lNew + "\0\0\0\0\0"));
					replies.put("logoff", post(s, "clx_logoff", "CANCELED=0"));
				}
				finally
				{
					s.close();
				}
			}
			catch (Throwable t) { failure.set(t); }
		});
		pc.start();
		long lEnd = System.currentTimeMillis() + 60000;
		while (pc.isAlive() && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// As the system does: a service that stopped itself is destroyed, and a start it asked
			// for (the restart as a foreground service) is run
			if (shadowOf(controller.get()).isStoppedBySelf())
			{
				controller.destroy();
				Intent restart = shadowOf(context).getNextStartedService();
				if (restart != null)
					controller = Robolectric.buildService(WifiSyncService.class, restart).create().startCommand(0, 2);
			}
			pc.join(20);
		}
		if (failure.get() != null)
			throw new AssertionError(failure.get());
		assertFalse("PC peer timed out", pc.isAlive());

		assertTrue(replies.get("logon1"), replies.get("logon1").startsWith("OK\nWifiVersion=6"));
		// Phone to PC: every memo the phone still has, so the PC drops the deleted one
		List<Map<String, String>> ids = rows(replies.get("idlist"), "Memo");
		assertTrue(hasUid(ids, lOld) && hasUid(ids, lNew) && hasUid(ids, lChanged) && hasUid(ids, lToChange));
		assertFalse(hasUid(ids, lDeleted));
		// Phone to PC: the new and the changed memo with their data, not the unchanged one
		List<Map<String, String>> changes = rows(replies.get("changes"), "Memo");
		assertEquals(2, changes.size());
		assertEquals("add", row(changes, lNew).get("ACTION"));
		assertEquals("Phone new", row(changes, lNew).get("SUBJECT"));
		assertEquals("update", row(changes, lChanged).get("ACTION"));
		assertEquals("Phone changed", row(changes, lChanged).get("SUBJECT"));
		List<Map<String, String>> byIds = rows(replies.get("byids"), "Memo");
		assertEquals(1, byIds.size());
		assertEquals("Phone changed", row(byIds, lChanged).get("SUBJECT"));

		// PC to phone: added (its new id goes back to the PC), changed and deleted
		String[] sUpdate = replies.get("update").split("\n");
		assertEquals("OK", sUpdate[sUpdate.length - 1]);
		assertTrue(sUpdate[0], sUpdate[0].startsWith("temp1\t"));
		long lAdded = Long.parseLong(sUpdate[0].substring(6));
		assertEquals(1, countMemos("autoid=? AND subject=?", Long.toString(lAdded), "PC new"));
		assertEquals(1, countMemos("autoid=? AND subject=?", Long.toString(lToChange), "After PC change"));
		assertEquals(0, countMemos("autoid=?", Long.toString(lToDelete)));
		// The renamed attachment keeps its file
		assertTrue(replies.get("attachment"), replies.get("attachment").startsWith(lAttachment + "\t"));
		assertEquals("file content", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
		Cursor c = App.DB.getAttachment(lAttachment);
		assertTrue(c.moveToFirst());
		assertEquals("renamed.txt", c.getString(Attachment.Fields.COL_NAME));
		c.close();
		assertEquals("OK", replies.get("logoff"));
	}

	/** The USB debug socket (sync type 6) takes the PC through adb forward, on the loopback address only. */
	@Test
	public void debugSocketListensOnLoopbackOnly() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		App.openDatabase(context, true);
		App.initialize(context);
		// another address of this machine: reached only by a socket listening on all interfaces
		InetAddress lan = InetAddress.getByName("127.0.0.2");
		WifiSync.startListeningForConnection(context, null, 6L);
		Thread listener = WifiSync.m_threadConnectionListen;
		try
		{
			connect().close();
			try (Socket s = new Socket(lan, WifiSync.SERVER_PORT))
			{
				org.junit.Assert.fail("debug socket reached at " + lan);
			}
			catch (java.net.ConnectException e)
			{
				// refused: the listener is not on this address
			}
		}
		finally
		{
			WifiSync.stopListeningForConnection();
			listener.join();
		}
	}

	// ---- the PC peer ----

	private static Socket connect() throws Exception
	{
		long lEnd = System.currentTimeMillis() + 30000;
		while (true)
		{
			try
			{
				Socket s = new Socket("127.0.0.1", WifiSync.SERVER_PORT);
				s.setSoTimeout(30000);
				return s;
			}
			catch (java.net.ConnectException e)
			{
				if (System.currentTimeMillis() > lEnd)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** One request on the connection; returns the body of the answer. */
	private static String post(Socket s, String sCommand, String sBody) throws Exception
	{
		byte[] body = sBody.getBytes("UTF-8");
		OutputStream out = s.getOutputStream();
		out.write(("POST /" + sCommand + " HTTP/1.1\r\nContent-Length: " + body.length + "\r\n\r\n" + sBody).getBytes("UTF-8"));
		out.flush();
		InputStream in = s.getInputStream();
		String sStatus = readLine(in);
		int iLength = 0;
		for (String sLine; (sLine = readLine(in)).length() > 0; )
			if (sLine.toLowerCase().startsWith("content-length:"))
				iLength = Integer.parseInt(sLine.substring(15).trim());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		while (reply.size() < iLength)
			reply.write(in.read());
		assertTrue(sCommand + ": " + sStatus + " " + reply, sStatus.contains(" 200 "));
		return reply.toString("UTF-8");
	}

	private static String readLine(InputStream in) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; )
		{
			if (c < 0)
				throw new java.io.EOFException(sb.toString());
			if (c != '\r')
				sb.append((char)c);
		}
		return sb.toString();
	}

	/** The rows of one list ("List=Memo", a header row, then one tab-separated row per record). */
	private static List<Map<String, String>> rows(String sReply, String sList)
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String[] lines = sReply.split("\n", -1);
		int i = 0;
		while (!lines[i].equals("List=" + sList))
			i++;
		String[] header = lines[++i].split("\t", -1);
		for (i++; i < lines.length && lines[i].length() > 0; i++)
		{
			String[] values = lines[i].split("\t", -1);
			Map<String, String> row = new HashMap<String, String>();
			for (int j = 0; j < header.length && j < values.length; j++)
				row.put(header[j].toUpperCase(), values[j]);
			list.add(row);
		}
		return list;
	}

	private static boolean hasUid(List<Map<String, String>> list, long lId)
	{
		return row(list, lId) != null;
	}

	private static Map<String, String> row(List<Map<String, String>> list, long lId)
	{
		for (Map<String, String> row : list)
			if (Long.toString(lId).equals(row.get("UID")))
				return row;
		return null;
	}

	private static long insertMemo(String sSubject, String sWirelessId, long lModified)
	{
		ContentValues values = new ContentValues();
		values.put(Memos.Fields.SUBJECT, sSubject);
		values.put(Memos.Fields.NOTE, "note " + sSubject);
		if (sWirelessId != null)
			values.put(Memos.Fields.WIRELESSID, sWirelessId);
		values.put(Memos.Fields.MODIFIED_HH, lModified);
		return App.DB.insertMemo(values);
	}

	private static int countMemos(String sWhere, String... args)
	{
		Cursor c = App.DB.getMemos(Memos.Fields.FIELDS_ALL, sWhere, args, null, (String)null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
