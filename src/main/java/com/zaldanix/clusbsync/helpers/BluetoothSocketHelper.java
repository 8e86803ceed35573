/*
 * Wraps an RFCOMM socket. Sockets made by BluetoothDeviceHelper need connect() before their
 * streams carry data, while sockets from accept are already connected. Each getRemoteDevice call
 * builds a new device helper.
 */
package com.zaldanix.clusbsync.helpers;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocketHelper
{
	protected BluetoothSocket m_btSocket;
	
	public BluetoothSocketHelper(BluetoothSocket socket)
	{
		m_btSocket = socket;
	}
	
	public void connect() throws IOException
	{
		m_btSocket.connect();
	}
	
	public void close() throws IOException
	{
		m_btSocket.close();
	}
	
	public OutputStream getOutputStream() throws IOException
	{
		return m_btSocket.getOutputStream();
	}
	
	public InputStream getInputStream() throws IOException
	{
		return m_btSocket.getInputStream();
	}
	
	public BluetoothDeviceHelper getRemoteDevice()
	{
		return new BluetoothDeviceHelper(m_btSocket.getRemoteDevice());
	}
}
