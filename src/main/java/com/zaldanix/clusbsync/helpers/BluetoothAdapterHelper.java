/*
 * Wraps a platform Bluetooth adapter. Each method forwards to the held adapter and wraps any
 * device or server socket it returns in the matching helper type, so callers work only with helper
 * objects. Sockets are opened from here through listenUsingRfcommWithServiceRecord, or through
 * getRemoteDevice and then a socket factory on the device helper.
 */
package com.zaldanix.clusbsync.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Wraps BluetoothAdapter so that callers do not reference it directly.
 */
public class BluetoothAdapterHelper
{
	private static final String TAG = "BluetoothAdapterHelper";
	
	protected BluetoothAdapter 	m_adapter;
	
	public BluetoothAdapterHelper(BluetoothAdapter adapter)
	{
		m_adapter = adapter;
	}
	
	public static BluetoothAdapterHelper getDefaultAdapter()
	{
		// The platform returns null when the hardware has no Bluetooth, so the helper then holds
		// null.
		return new BluetoothAdapterHelper(BluetoothAdapter.getDefaultAdapter());
	}
	
	public ArrayList<BluetoothDeviceHelper> getBondedDevices()
	{
		ArrayList<BluetoothDeviceHelper> arrayDevices = new ArrayList<BluetoothDeviceHelper>();
		// Any exception, such as a null adapter, is logged, and the devices gathered so far are
		// returned. Callers therefore get a list, possibly empty, rather than an exception.
		try
		{
			Set<BluetoothDevice> pairedDevices = m_adapter.getBondedDevices();
			
			for(BluetoothDevice device : pairedDevices)
			{
				// Null entries are skipped so every helper in the list wraps a real device.
				if(device != null)
					arrayDevices.add(new BluetoothDeviceHelper(device));
			}
		}
		catch(Exception err)
		{
			Log.e(TAG, "getBondedDevices()", err);
		}
		
		return arrayDevices;
	}
	
	public BluetoothServerSocketHelper listenUsingRfcommWithServiceRecord(String sdpName, UUID uuid) throws IOException
	{
		// An IOException from the platform propagates, and no helper is created.
		BluetoothServerSocketHelper serverSocket = new BluetoothServerSocketHelper(m_adapter.listenUsingRfcommWithServiceRecord(sdpName, uuid));
		
		return serverSocket;
	}
	
	public boolean isEnabled()
	{
		return m_adapter.isEnabled();
	}
	
	public static String get_ACTION_REQUEST_ENABLE()
	{
		// This literal equals the platform's ACTION_REQUEST_ENABLE intent action.
		return "android.bluetooth.adapter.action.REQUEST_ENABLE";
	}
	
	public BluetoothDeviceHelper getRemoteDevice(String address)
	{
		return new BluetoothDeviceHelper(m_adapter.getRemoteDevice(address));
	}
	
	public String getAddress()
	{
		return m_adapter.getAddress();
	}
	
	public String getName()
	{
		return m_adapter.getName();
	}
}
