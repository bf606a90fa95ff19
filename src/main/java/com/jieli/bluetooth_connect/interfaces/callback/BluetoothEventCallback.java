package com.jieli.bluetooth_connect.interfaces.callback;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙事件回调
 * <p>
 * Status values are Android's BluetoothProfile states as delivered (0 disconnected, 1 connecting,
 * 2 connected); bond states are BluetoothDevice's.
 */
public interface BluetoothEventCallback {

    void onAdapterStatus(boolean bEnabled, boolean bHasConnectedDevice);

    void onConnection(BluetoothDevice device, int status);

    void onBtDeviceConnectStatus(BluetoothDevice device, int status);

    void onBondStatus(BluetoothDevice device, int status);
}
