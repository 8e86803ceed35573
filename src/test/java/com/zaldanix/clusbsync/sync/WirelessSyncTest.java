package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketHeader;
import com.zaldanix.ppp.Helper;

import blowfishj.BlowfishECB;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Wireless relay sync against a small relay on 127.0.0.1, pointed at through the pref
 * wireless_serverUrl (ClxPPPHostService.SETTING_URL): POSTs of LOGIN/PASSWORD/COMPANY_CODE to
 * Status.aspx, answered as the code reads it (result, last file time, server time, polling
 * increment, tab separated). The relay is a file store as ClxPPPHostService speaks to it:
 * ListFiles.aspx (two zero bytes, then "name TAB date" lines), GetFile.aspx, SaveFile.aspx (the
 * parameters, a zero byte, then the file) and DeleteFile.aspx (names with * wildcards), each
 * answering a result byte, 0 for success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
@ProgramTest.StartsItself
public class WirelessSyncTest extends ProgramTest
{
	/** A refused logon (subscription expired) shows the code's message and syncs nothing. */
	@Test
	public void refusedLogonShowsMessage() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] out = "7\t12/15/2026 10:00:00 AM\t12/15/2026 10:00:00 AM\t15".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		relay.start();
		try
		{
			// A fresh database for this test: App keeps its open database across tests in one JVM
			App.openDatabase(context, true);
			App.initialize(context);
			App.setPrefLong("firstSyncSetup", 1);
			App.setPrefLong("syncType", 2);
			App.setPrefLong("syncAndroidContactsToPC", 0);
			App.setPrefStr("wirelessUsername", Encrypt.encrypt("ann"));
			App.setPrefStr("wirelessPassword", Encrypt.encrypt("secret"));
			App.setPrefStr("wireless_serverUrl", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");

			DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(context, DejaLink.class)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			dejaLink.onClickSync();
			Intent service = null;
			long lEnd = System.currentTimeMillis() + 20000;
			while (service == null && System.currentTimeMillis() < lEnd)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Intent i = shadowOf(context).getNextStartedService();
				if (i != null && WirelessSyncService.class.getName().equals(i.getComponent().getClassName()))
					service = i;
			}
			Robolectric.buildService(WirelessSyncService.class, service).create().startCommand(0, 1);

			String sExpected = context.getString(R.string.sync_result_invalidcreditcard);
			String sShown = "";
			lEnd = System.currentTimeMillis() + 20000;
			while (!sShown.equals(sExpected) && System.currentTimeMillis() < lEnd)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Dialog d = ShadowDialog.getLatestDialog();
				TextView t = d == null ? null : (TextView)d.findViewById(R.id.TextViewStatus);
				sShown = t == null ? "" : t.getText().toString();
				Thread.sleep(20);
			}
			assertEquals(sExpected, sShown);
			// Logged on to the relay with the stored login, and went no further: no packet
			// list, no ID or data packet (only the code's failure log may be saved)
			assertTrue(requests.toString(), requests.get(0).startsWith("/Status.aspx LOGIN=ann&PASSWORD=secret"));
			for (String s : requests)
				assertTrue(s.substring(0, Math.min(s.length(), 120)), s.startsWith("/Status.aspx ") || s.contains("&FILE_NAME=Log.txt&"));
		}
		finally
		{
			relay.stop(0);
		}
	}

	/**
	 * A wireless sync logs on to the relay, applies the PC's Blowfish-encrypted record
	 * packet to the phone's database and uploads the phone's record packet, encrypted with the
	 * key the code makes (password + login, lower case, + the program's key).
	 */
	@Test
	public void relaySyncSendsAndReceivesEncryptedPackets() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		final Map<String, byte[]> files = Collections.synchronizedMap(new TreeMap<String, byte[]>());
		HttpServer relay = fileRelay(files, new String[] {"12/15/2026 10:00:00 AM"});
		try
		{
			// The phone with a new contact; on the relay the PC's ID packet and one record packet
			byte[] key = setUpRelaySync(context, relay, files);
			files.put("PACKET_OUTLOOK_PC1_1.DAT", pcPacket(key, "clxppp-update\taddr", "ACTION\tUID\tNEWFNAME\tNEWLNAME", "add\tPC-77\tPaula\tPeer"));

			DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(context, DejaLink.class)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			dejaLink.onClickSync();
			Intent service = null;
			for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
				if (WirelessSyncService.class.getName().equals(i.getComponent().getClassName()))
					service = i;
			WirelessSyncService syncService = Robolectric.buildService(WirelessSyncService.class, service).create().startCommand(0, 1).get();
			long lEnd = System.currentTimeMillis() + 60000;
			while (!shadowOf(syncService).isStoppedBySelf() && System.currentTimeMillis() < lEnd)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue("sync did not end", shadowOf(syncService).isStoppedBySelf());

			// PC to phone: the record is in the phone's database and the read packet left the relay
			Cursor c = App.DB.getContacts(ClxContacts.Fields.FIELDS_ALL, ClxContacts.Fields.FIRSTNAME + "=? AND " + ClxContacts.Fields.LASTNAME + "=?", new String[] {"Paula", "Peer"});
			assertEquals(1, c.getCount());
			c.close();
			assertFalse(files.containsKey("PACKET_OUTLOOK_PC1_1.DAT"));

			// Phone to PC: a record packet, flagged as Blowfish and decrypting with the code's key
			byte[] upload = null;
			synchronized (files)
			{
				for (Map.Entry<String, byte[]> e : files.entrySet())
					if (e.getKey().startsWith("PACKET_ANDROID_"))
						upload = e.getValue();
			}
			assertTrue(files.keySet().toString(), upload != null);
			assertArrayEquals(new byte[] {15, 30, 45, 60}, java.util.Arrays.copyOf(upload, 4));
			assertFalse(new String(upload, "ISO-8859-1").contains("Phoebe"));
			byte[] plain = new byte[upload.length - 4];
			new BlowfishECB(key, 0, key.length).decrypt(upload, 4, plain, 0, plain.length);
			String sPlain = new String(plain, "ISO-8859-1");
			assertTrue(sPlain, sPlain.contains("clxppp-update\taddr"));
			assertTrue(sPlain, sPlain.contains("Phoebe") && sPlain.contains("Phone"));
		}
		finally
		{
			relay.stop(0);
		}
	}

	/** A password with form-reserved characters reaches the relay whole, as one parameter. */
	@Test
	public void passwordWithAmpersandAndEqualsIsPostedAsOneValue() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] out = "7\t12/15/2026 10:00:00 AM\t12/15/2026 10:00:00 AM\t15".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		relay.start();
		try
		{
			App.openDatabase(context, true);
			App.initialize(context);
			App.setPrefStr("wirelessUsername", Encrypt.encrypt("ann"));
			App.setPrefStr("wirelessPassword", Encrypt.encrypt("Tom&Jerry=1"));
			App.setPrefStr("wireless_serverUrl", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
			new PPPSync(context).sync();

			// The relay reads the post data as form parameters
			Map<String, String> params = new TreeMap<String, String>();
			for (String s : posts.get(0).split("&"))
				params.put(java.net.URLDecoder.decode(s.substring(0, s.indexOf('=')), "UTF-8"), java.net.URLDecoder.decode(s.substring(s.indexOf('=') + 1), "UTF-8"));
			assertEquals("ann", params.get("LOGIN"));
			assertEquals("Tom&Jerry=1", params.get("PASSWORD"));
			assertFalse(params.toString(), params.containsKey("Jerry"));
		}
		finally
		{
			relay.stop(0);
		}
	}

	/**
	 * While the phone waits for the PC to resend after a reread, a sync sends none of the phone's
	 * changes; they go with the first sync after the PC's packets have come.
	 */
	@Test
	public void waitingForPcHoldsPhoneChangesUntilThePcHasSent() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		final Map<String, byte[]> files = Collections.synchronizedMap(new TreeMap<String, byte[]>());
		final String[] lastFileTime = {"12/15/2026 10:00:00 AM"};
		HttpServer relay = fileRelay(files, lastFileTime);
		try
		{
			byte[] key = setUpRelaySync(context, relay, files);
			App.setPrefLong("wirelessLastSyncTime", System.currentTimeMillis() - 60000L);
			App.setPrefLong("wirelessWaitForPC", 1);

			// No packet from the PC yet: the phone keeps waiting and sends nothing
			assertEquals(1000004, new PPPSync(context).sync());
			assertFalse(sentByPhone(files, key), sentByPhone(files, key).contains("Phoebe"));

			// The PC's packet has come: the next sync reads it and sends the phone's change
			files.put("PACKET_OUTLOOK_PC1_1.DAT", pcPacket(key, "clxppp-update\taddr", "ACTION\tUID\tNEWFNAME\tNEWLNAME", "add\tPC-77\tPaula\tPeer"));
			lastFileTime[0] = "12/15/2026 11:00:00 AM";
			assertEquals(0, new PPPSync(context).sync());
			assertTrue(sentByPhone(files, key), sentByPhone(files, key).contains("Phoebe"));
		}
		finally
		{
			relay.stop(0);
		}
	}

	/**
	 * A set-up phone whose wireless sync goes to the relay as Ann, with one new contact (Phoebe
	 * Phone); the PC's ID packet (contacts only, protocol version 1) is on the relay. Returns the
	 * packets' key (password + login, lower case, + the program's key).
	 */
	private static byte[] setUpRelaySync(Application context, HttpServer relay, Map<String, byte[]> files) throws Exception
	{
		App.openDatabase(context, true);
		App.initialize(context);
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("syncType", 2);
		App.setPrefLong("syncAndroidContactsToPC", 0);
		App.setPrefLong("syncAndroidCalendarToPC", 0);
		App.setPrefStr("wirelessUsername", Encrypt.encrypt("Ann"));
		App.setPrefStr("wirelessPassword", Encrypt.encrypt("Secret"));
		App.setPrefStr("wireless_serverUrl", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
		ContentValues values = new ContentValues();
		values.put(ClxContacts.Fields.FIRSTNAME, "Phoebe");
		values.put(ClxContacts.Fields.LASTNAME, "Phone");
		values.put(ClxContacts.Fields.MODIFIED_HH, System.currentTimeMillis());
		App.DB.insertContact(values);
		files.put("ID_OUTLOOK_PC1.DAT", "OUTLOOK\tPC1\t\t250000\tA\t2026-12-15 10:00:00\t1\tTest PC\t0\t\t1\t1\t\t0".getBytes("UTF-8"));
		return ("secret" + "ann" + new String((char[])ReflectionHelpers.getStaticField(ClxPPPHostService.class, "DEJALINK_KEY"))).getBytes();
	}

	/** The phone's record packets on the relay, decrypted with the key, one after another. */
	private static String sentByPhone(Map<String, byte[]> files, byte[] key) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		synchronized (files)
		{
			for (Map.Entry<String, byte[]> e : files.entrySet())
				if (e.getKey().startsWith("PACKET_ANDROID_"))
				{
					byte[] plain = new byte[(e.getValue().length - 4) / 8 * 8];
					new BlowfishECB(key, 0, key.length).decrypt(e.getValue(), 4, plain, 0, plain.length);
					sb.append(new String(plain, "ISO-8859-1"));
				}
		}
		return sb.toString();
	}

	/**
	 * The relay as a file store (see the class comment), its Status.aspx giving lastFileTime[0]
	 * as the time of the last file change.
	 */
	private static HttpServer fileRelay(final Map<String, byte[]> files, final String[] lastFileTime) throws Exception
	{
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", exchange -> {
			byte[] post = exchange.getRequestBody().readAllBytes();
			int iZero = 0;
			while (iZero < post.length && post[iZero] != 0)
				iZero++;
			String sParams = new String(post, 0, iZero, "UTF-8");
			String sFile = sParams.replaceAll(".*&FILE_NAME=([^&]*).*", "$1");
			String sPath = exchange.getRequestURI().getPath();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (sPath.endsWith("/Status.aspx"))
				out.write(("0\t" + lastFileTime[0] + "\t12/15/2026 10:00:00 AM\t15").getBytes("UTF-8"));
			else if (sPath.endsWith("/ListFiles.aspx"))
			{
				out.write(new byte[] {0, 0});
				synchronized (files)
				{
					for (String s : files.keySet())
						out.write((s + "\t12/15/2026 10:00:00 AM\r\n").getBytes("UTF-8"));
				}
			}
			else if (sPath.endsWith("/GetFile.aspx"))
				out.write(files.get(sFile));
			else if (sPath.endsWith("/SaveFile.aspx"))
			{
				boolean bExists = files.containsKey(sFile);
				if (!(bExists && sParams.contains("FAIL_IF_EXISTS=TRUE")))
					files.put(sFile, java.util.Arrays.copyOfRange(post, Math.min(iZero + 1, post.length), post.length));
				out.write(bExists && sParams.contains("FAIL_IF_EXISTS=TRUE") ? 6 : 0);
			}
			else if (sPath.endsWith("/DeleteFile.aspx"))
			{
				String sRegex = sFile.replace(".", "\\.").replace("*", ".*");
				synchronized (files)
				{
					files.keySet().removeIf(s -> s.matches(sRegex));
				}
				out.write(0);
			}
			exchange.sendResponseHeaders(200, out.size());
			try (OutputStream os = exchange.getResponseBody()) { os.write(out.toByteArray()); }
		});
		relay.start();
		return relay;
	}

	/** A to-do with a due date and no alarm goes to the PC flagged as having a due date. */
	@Test
	public void toDoWithDueDateNoAlarmSendsHasDueDate() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		App.openDatabase(context, true);
		App.initialize(context);
		ContentValues values = new ContentValues();
		values.put(Tasks.Fields.SUBJECT, "Due, no alarm");
		values.put(Tasks.Fields.DUE_TIME, untimed(1));
		values.put(Tasks.Fields.ALARM_TIME, 0);
		PPPSync sync = new PPPSync(context);
		ArrayList<PPPSync.FieldInfo> fields = new ArrayList<PPPSync.FieldInfo>();
		fields.add(new PPPSync.FieldInfo(sync.getHeaderMap(84).get("HASDUEDATE")));
		assertTrue(sync.getToDo(App.DB.insertTask(values), fields));
		assertEquals("1", fields.get(0).m_sData);
	}

	/**
	 * A packet as the PC writes it: the packet header and the records, room for the checksum
	 * (the sum of the little-endian words) up to whole 8-byte blocks, Blowfish-encrypted with
	 * the key, after the encryption flag.
	 */
	private static byte[] pcPacket(byte[] key, String... rows)
	{
		ClxPPPPacketHeader header = new ClxPPPPacketHeader();
		header.m_dSyncTime = new Date();
		List<ClxPPPData> records = new ArrayList<ClxPPPData>();
		int iSize = header.GetDataSize() + 4;
		for (String s : rows)
		{
			ClxPPPData data = new ClxPPPData();
			data.m_sType = "A";
			data.m_iDataType = 1;
			data.m_cbData = s.getBytes();
			data.m_iDataSize = data.m_cbData.length;
			records.add(data);
			iSize += data.GetDataSize();
		}
		byte[] raw = new byte[(iSize + 7) / 8 * 8];
		header.ConvertToBytes(raw);
		int iPos = header.GetDataSize();
		for (ClxPPPData data : records)
		{
			data.ConvertToBytes(raw, iPos);
			iPos += data.GetDataSize();
		}
		int iChecksum = 0;
		for (int i = 0; i < raw.length - 4; i += 4)
			iChecksum += Helper.swabInt(Helper.byteArrayToInt(raw, i));
		Helper.intToByteArray(Helper.swabInt(iChecksum), raw, raw.length - 4);
		byte[] packet = new byte[raw.length + 4];
		System.arraycopy(new byte[] {15, 30, 45, 60}, 0, packet, 0, 4);
		new BlowfishECB(key, 0, key.length).encrypt(raw, 0, packet, 4, raw.length);
		return packet;
	}
}
