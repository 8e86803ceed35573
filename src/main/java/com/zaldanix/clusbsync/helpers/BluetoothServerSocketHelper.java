/*
 * Wraps a listening RFCOMM socket created by BluetoothAdapterHelper and hands each accepted
 * connection back as a BluetoothSocketHelper.
 */
package com.zaldanix.clusbsync.helpers;

import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;

/**
 * Wraps BluetoothServerSocket so that callers do not reference it directly.
 */
public class BluetoothServerSocketHelper
{
	protected BluetoothServerSocket m_btServerSocket;
	
	public BluetoothServerSocketHelper(BluetoothServerSocket serverSocket)
	{
		m_btServerSocket = serverSocket;
	}
	
	/**
	 * Blocks for up to timeout milliseconds. A timeout or a close throws IOException instead of
	 * returning.
	 */
	public BluetoothSocketHelper accept(int timeout) throws IOException
	{
		return new BluetoothSocketHelper(m_btServerSocket.accept(timeout));
	}
	
	public void close() throws IOException
	{
		m_btServerSocket.close();
	}
}
