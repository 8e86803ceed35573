/*
 * Wraps a BluetoothDevice, exposing its name and address and creating RFCOMM client sockets that
 * are returned as BluetoothSocketHelper.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@TargetApi(10)
public class BluetoothDeviceHelper {
    protected BluetoothDevice m_device = null;
    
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

    public BluetoothSocketHelper createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
    {
        // The unauthenticated RFCOMM variant needs API 10, which matches the class's TargetApi;
        // the method below requests a secure link.
        BluetoothSocket socket = m_device.createInsecureRfcommSocketToServiceRecord(uuid);
        return new BluetoothSocketHelper(socket);
    }

    public BluetoothSocketHelper createRfcommSocketToServiceRecord(UUID uuid) throws IOException
    {
        BluetoothSocket socket = m_device.createRfcommSocketToServiceRecord(uuid);
        return new BluetoothSocketHelper(socket);
    }
}
