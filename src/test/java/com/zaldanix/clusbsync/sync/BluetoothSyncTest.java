package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.ShadowActivityDialogs;

import java.io.IOException;
import java.io.InputStream;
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
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Bluetooth sync with the PC (issue 10). There is no Bluetooth device here, so the sync runs on
 * Robolectric's Bluetooth shadows up to the device call: Sync makes the phone call each paired PC
 * on the PC's listener service (WifiSync.BLUETOOTH_UUID_SECURE_LISTENER) and send it the
 * phone's Bluetooth address (pref bluetoothAddress on Android 6 and later), so the PC syncs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowActivityDialogs.class, BluetoothSyncTest.RecordingDevice.class})
@ProgramTest.StartsItself
public class BluetoothSyncTest extends ProgramTest
{
	/** Job: Bluetooth sync from the program calls the paired PC and sends the phone's address. */
	@Test
	public void bluetoothSyncCallsPairedPC() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice pc = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(pc));
		RecordingDevice.s_socket = null;
		App.openDatabase(context, true);
		App.initialize(context);
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("syncType", 7);
		App.setPrefStr("bluetoothAddress", "AA:BB:CC:DD:EE:FF");
		App.setPrefLong("syncAndroidContactsToPC", 0);
		App.setPrefLong("syncAndroidCalendarToPC", 0);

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
}
