/*
 * Static helpers for Bluetooth devices: comparing them by address, turning an address string into
 * a device, and printing a device for logs.
 */
package com.jieli.bluetooth_connect.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 蓝牙工具类
 */
public class BluetoothUtil {

    public static boolean deviceEquals(BluetoothDevice device1, BluetoothDevice device2) {
        // Two nulls count as equal and one null as unequal; otherwise distinct objects with the
        // same address are equal.
        if (null == device1 || null == device2) return device1 == device2;
        return device1.getAddress().equals(device2.getAddress());
    }

    /**
     * Returns null when there is no adapter or the address is not a valid Bluetooth address.
     */
    public static BluetoothDevice getRemoteDevice(Context context, String address) {
        // checkBluetoothAddress accepts only upper-case hex pairs with colons, so a lower-case or
        // null address gives null before any adapter is looked up.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null == manager ? null : manager.getAdapter();
        return null == adapter ? null : adapter.getRemoteDevice(address);
    }

    public static String printBtDeviceInfo(Context context, BluetoothDevice device) {
        if (null == device) return "null";
        // Name, type and bond state need BLUETOOTH_CONNECT from Android 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return ConnectUtil.formatString("device : %s", device.getAddress());
        }
        // type and bondState print as the raw ints BluetoothDevice returns, for example 12 for
        // BOND_BONDED.
        return ConnectUtil.formatString("device : %s, name : %s, type : %d, bondState : %d",
                device.getAddress(), device.getName(), device.getType(), device.getBondState());
    }
}
