/*
 * Wraps a listening BluetoothServerSocket; accept waits for a client and returns the connected
 * socket wrapped in BluetoothSocketHelper.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;

@TargetApi(5)
public class BluetoothServerSocketHelper {
    protected BluetoothServerSocket m_btServerSocket = null;
    
    public BluetoothServerSocketHelper(BluetoothServerSocket btServerSocket)
    {
        m_btServerSocket = btServerSocket;
    }
    
    public BluetoothSocketHelper accept(int nTimeout) throws IOException
    {
        // nTimeout is in milliseconds; a timeout or a closed server socket surfaces as
        // IOException.
        return new BluetoothSocketHelper(m_btServerSocket.accept(nTimeout));
    }
    
    public void close() throws IOException
    {
        m_btServerSocket.close();
    }
}
