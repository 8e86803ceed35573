/*
 * Thin wrapper over the platform BluetoothAdapter. It hands back paired devices and listening
 * sockets inside the app's own helper types, and passes IOException from the platform straight
 * through.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

@TargetApi(5)
public class BluetoothAdapterHelper {
    protected BluetoothAdapter m_adapter = null;
    
    public BluetoothAdapterHelper(BluetoothAdapter adapter)
    {
        m_adapter = adapter;
    }
    
    public static BluetoothAdapterHelper getDefaultAdapter()
    {
        // Wraps whatever the platform default returns, which is null on hardware without
        // Bluetooth.
        return new BluetoothAdapterHelper(BluetoothAdapter.getDefaultAdapter());

    }

    public ArrayList<BluetoothDeviceHelper> getBondedDevices()
    {
        // A new list on each call, empty when nothing is paired; null entries from the bonded set
        // are skipped.
        ArrayList<BluetoothDeviceHelper> listDevices = new ArrayList<BluetoothDeviceHelper>();
                
        Set<BluetoothDevice> setBondedDevices = m_adapter.getBondedDevices();
        for(BluetoothDevice device : setBondedDevices) {
            if(device != null)
                listDevices.add(new BluetoothDeviceHelper(device));
        }
        
        return listDevices;
    }
    
    public BluetoothServerSocketHelper listenUsingRfcommWithServiceRecord(String name,  UUID uuid) throws IOException 
    {
        // Registers a listening RFCOMM service under the given name and UUID; clients connect with
        // that UUID, and accept() on the returned helper waits for them.
        BluetoothServerSocket socket = m_adapter.listenUsingRfcommWithServiceRecord(name, uuid);
        
        return new BluetoothServerSocketHelper(socket);
    }
    
    public boolean isEnabled()
    {
        return m_adapter.isEnabled();
    }
    
    public BluetoothDeviceHelper getRemoteDevice(String sAddress)
    {
        BluetoothDevice device = m_adapter.getRemoteDevice(sAddress);
        return new BluetoothDeviceHelper(device);
    }
    
    public String getAddress()
    {
        return m_adapter.getAddress();
    }

    public String getName()
    {
        return m_adapter.getName();
    }

    public static String get_ACTION_REQUEST_ENABLE()
    {
        // Platform intent action that asks the user to turn Bluetooth on.
        return BluetoothAdapter.ACTION_REQUEST_ENABLE;
    }
}
