/*
 * Wraps a remote Bluetooth device. The two factories differ only in opening an insecure or a
 * secure RFCOMM channel. Each wraps the result in a BluetoothSocketHelper that must be connected
 * before use.
 */
package com.zaldanix.clusbsync.helpers;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.UUID;

public class BluetoothDeviceHelper
{
	protected BluetoothDevice m_device;
	
	public BluetoothDeviceHelper(BluetoothDevice device)
	{
		m_device = device;
	}
	
	public String getName()
	{
		return m_device.getName();
	}
	
	public String getAddress()
	{
		return m_device.getAddress();
	}
	
	public BluetoothSocketHelper createInsecureRfcommSocketToServiceRecord(UUID uuid)
			throws IOException
	{
		return new BluetoothSocketHelper(m_device.createInsecureRfcommSocketToServiceRecord(uuid));
	}
	
	public BluetoothSocketHelper createRfcommSocketToServiceRecord(UUID uuid)
			throws IOException
	{
		return new BluetoothSocketHelper(m_device.createRfcommSocketToServiceRecord(uuid));
	}
}
