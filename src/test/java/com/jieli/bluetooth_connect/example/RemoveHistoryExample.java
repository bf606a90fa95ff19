package com.jieli.bluetooth_connect.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.impl.BluetoothCore;
import com.jieli.bluetooth_connect.interfaces.callback.OnHistoryRecordCallback;
import com.jieli.bluetooth_connect.tool.task.RemoveHistoryTask;
import com.jieli.bluetooth_connect.tool.task.TaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Example, not a test: a host app's part in removing a device's history record. Robolectric plays
 * the phone's Bluetooth stack and a bonded device. Run: mvn -B test -Dtest=RemoveHistoryExample
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveHistoryExample {

    @Test
    public void run() throws InterruptedException {
        // The library's log shows each step and the outcome that the queue's observer gets.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // The host app hands its Context to the library once.
        BluetoothCore.init(app);

        BluetoothDevice device = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()
                .getRemoteDevice("11:22:33:44:55:01");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        HistoryRecord record = new HistoryRecord().setAddress(device.getAddress());

        TaskManager.getInstance().addTask(new RemoveHistoryTask(1, record, new OnHistoryRecordCallback() {
            @Override
            public void onSuccess(HistoryRecord record) {
                System.out.println("onSuccess: removed " + record);
            }

            @Override
            public void onFailed(int code, String message) {
                System.out.println("onFailed: " + code + ", " + message);
            }
        }));
        // The task unpairs the device on the queue's thread; the stack then reports the bond state.
        while (device.getBondState() != BluetoothDevice.BOND_NONE) {
            Thread.sleep(10);
        }
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("bond state now: " + device.getBondState() + " (BOND_NONE = " + BluetoothDevice.BOND_NONE + ")");
        TaskManager.getInstance().close();
    }
}
