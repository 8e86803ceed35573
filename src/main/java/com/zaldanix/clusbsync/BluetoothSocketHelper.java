/*
 * Wraps a BluetoothSocket, passing through connect, close and the socket's streams, and returning
 * the remote device wrapped in BluetoothDeviceHelper.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(5)
public class BluetoothSocketHelper {
    protected BluetoothSocket m_btSocket = null;
    
    public BluetoothSocketHelper(BluetoothSocket btSocket)
    {
        m_btSocket = btSocket;
    }
    
    public void connect() throws IOException
    {
        // Blocks until the link is made or throws IOException; reads and writes on the streams
        // need a connected socket.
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
