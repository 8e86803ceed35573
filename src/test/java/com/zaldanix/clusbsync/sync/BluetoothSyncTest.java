package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.ShadowActivityDialogs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Bluetooth sync with the PC. There is no Bluetooth device here, so the sync runs on
 * Robolectric's Bluetooth shadows up to the device call: Sync makes the phone call each paired PC
 * on the PC's listener service (WifiSync.BLUETOOTH_UUID_SECURE_LISTENER) and send it the
 * phone's Bluetooth address (pref bluetoothAddress on Android 6 and later), so the PC syncs; the
 * phone listens for the PC's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowActivityDialogs.class, BluetoothSyncTest.RecordingDevice.class, BluetoothSyncTest.RecordingAdapter.class})
@ProgramTest.StartsItself
public class BluetoothSyncTest extends ProgramTest
{
	/**
	 * Starts the program with Bluetooth on, the PC paired and Bluetooth as the sync method, as a
	 * fresh process: nothing has asked for the adapter yet. Returns the PC.
	 */
	private static BluetoothDevice startWithPairedPC(Application context)
	{
		shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice pc = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(pc));
		DejaLink.m_bluetoothAdapter = null;
		RecordingDevice.s_socket = null;
		RecordingAdapter.s_server = null;
		App.openDatabase(context, true);
		App.initialize(context);
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("syncType", 7);
		App.setPrefStr("bluetoothAddress", "AA:BB:CC:DD:EE:FF");
		App.setPrefLong("syncAndroidContactsToPC", 0);
		App.setPrefLong("syncAndroidCalendarToPC", 0);
		return pc;
	}

	/** Bluetooth sync from the program calls the paired PC and sends the phone's address. */
	@Test
	public void bluetoothSyncCallsPairedPC() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		startWithPairedPC(context);

		DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(context, DejaLink.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		dejaLink.onClickSync();
		long lEnd = System.currentTimeMillis() + 20000;
		while (RecordingDevice.s_socket == null && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("no call to the paired PC", RecordingDevice.s_socket != null);
		assertEquals(WifiSync.BLUETOOTH_UUID_SECURE_LISTENER, RecordingDevice.s_uuid);
		InputStream sent = shadowOf(RecordingDevice.s_socket).getOutputStreamSink();
		byte[] address = new byte[17];
		int n = 0;
		for (int r; n < address.length && (r = sent.read(address, n, address.length - n)) > 0; )
			n += r;
		assertEquals("AA:BB:CC:DD:EE:FF", new String(address, 0, n, "UTF-8"));
	}

	/**
	 * Bluetooth sync in a fresh process. The Wi-Fi sync service started at launch opens the
	 * phone's RFCOMM server (WifiSync.BLUETOOTH_UUID_SECURE), so that the PC, called by Sync,
	 * reaches the phone and gets its answer.
	 */
	@Test
	public void freshProcessAnswersThePCOverBluetooth() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		BluetoothDevice pc = startWithPairedPC(context);

		// The launch starts the sync service, then the user presses Sync, which calls the PC
		DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(context, DejaLink.class)).setup().get();
		Intent service = null;
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
			if (WifiSyncService.class.getName().equals(i.getComponent().getClassName()))
				service = i;
		assertNotNull("the launch starts the sync service", service);
		Robolectric.buildService(WifiSyncService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		dejaLink.onClickSync();
		long lEnd = System.currentTimeMillis() + 20000;
		while (RecordingAdapter.s_server == null && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("the phone listens for the PC", RecordingAdapter.s_server);

		// The PC connects and asks for the device information
		BluetoothSocket socket = shadowOf(RecordingAdapter.s_server).deviceConnected(pc);
		byte[] body = "SOURCE=TestPC&BUILD=5000&OS=Linux".getBytes("UTF-8");
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		out.write(("POST /clx_getdeviceinfo HTTP/1.1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
		out.write(body);
		out.flush();
		InputStream in = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0; )
			reply.write(c);
		String sReply = reply.toString("UTF-8");
		assertTrue(sReply, sReply.contains(" 200 OK\r\n"));
		assertTrue(sReply, sReply.contains("OK\nWifiVersion=6"));
	}


	/** Robolectric's device, keeping the RFCOMM socket the code opens to it. */
	@Implements(BluetoothDevice.class)
	public static class RecordingDevice extends ShadowBluetoothDevice
	{
		static volatile BluetoothSocket s_socket;
		static volatile UUID s_uuid;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
		{
			BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
			s_uuid = uuid;
			s_socket = socket;
			return socket;
		}
	}

	/** Robolectric's adapter, keeping the RFCOMM server the code opens. */
	@Implements(BluetoothAdapter.class)
	public static class RecordingAdapter extends ShadowBluetoothAdapter
	{
		static volatile BluetoothServerSocket s_server;

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String sName, UUID uuid) throws IOException
		{
			BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(sName, uuid);
			if (WifiSync.BLUETOOTH_UUID_SECURE.equals(uuid))
				s_server = server;
			return server;
		}
	}
}
