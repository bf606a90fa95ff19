/*
 * Checks that BluetoothManager passes each kind of stack event to a registered callback and
 * nothing after it is unregistered: the same round of broadcasts goes out once on each side of
 * unregistering.
 */
package com.jieli.bluetooth_connect.impl;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.jieli.bluetooth_connect.BluetoothTestBase;

import org.junit.Test;

import java.util.List;

public class BluetoothManagerTest extends BluetoothTestBase {

    private void sendEachEvent(BluetoothDevice device) {
        // A state between on and off is not reported.
        sendDeviceEvent(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        // The data link opened just before is still up, so this reports off with a connected
        // device.
        sendDeviceEvent(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        sendDeviceEvent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        sendDeviceEvent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        sendDeviceEvent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void reportsEachEventToRegisteredCallbacksOnly() {
        BluetoothManager manager = BluetoothManager.getInstance();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        manager.registerBluetoothCallback(recorder);
        openDataLink(device);
        sendEachEvent(device);
        manager.unregisterBluetoothCallback(recorder);
        // This second round must add nothing to recorder.events.
        sendEachEvent(device);

        // The link's connected state 2, then off with a link held, bond 10 (BOND_NONE), A2DP 2 and
        // HEADSET 0; TURNING_OFF left no entry.
        assertEquals(List.of("connection " + ADDRESS + " 2", "adapter false true", "bond " + ADDRESS + " 10",
                "profile " + ADDRESS + " 2", "profile " + ADDRESS + " 0"), recorder.events);
    }
}
