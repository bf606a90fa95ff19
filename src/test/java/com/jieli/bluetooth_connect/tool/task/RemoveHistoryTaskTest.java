/*
 * Drives RemoveHistoryTask through TaskManager against Robolectric's Bluetooth stack. queue adds a
 * task and blocks until the worker waits on it; each test then moves the task on by sending
 * broadcasts or advancing the main looper's clock. It then checks bond states, the saved row,
 * recorder.events and the queue's logged outcomes, across a full removal, aborting, a second
 * execute, Bluetooth turning off, and timeouts.
 */
package com.jieli.bluetooth_connect.tool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.jieli.bluetooth_connect.BluetoothTestBase;
import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.impl.BluetoothManager;

import org.junit.Test;

import java.util.List;

public class RemoveHistoryTaskTest extends BluetoothTestBase {
    private RemoveHistoryTask queue(HistoryRecord record) throws InterruptedException {
        RemoveHistoryTask task = new RemoveHistoryTask(0, record, recorder);
        TaskManager.getInstance().addTask(task);
        // Returning only once the worker waits means the test's next broadcast comes while the
        // task is listening for it.
        awaitWorker(task);
        return task;
    }

    /** Queues the removal of a bonded device's record that has no mapped address. */
    private RemoveHistoryTask queueBonded(String address) throws InterruptedException {
        return queue(new HistoryRecord().setAddress(bondedDevice(address).getAddress()));
    }

    @Test
    public void closesLinkDisconnectsProfileUnpairsBothAddressesThenDeletesRecord() throws InterruptedException {
        BluetoothDevice device = bondedDevice(ADDRESS);
        BluetoothDevice mapped = bondedDevice(MAPPED_ADDRESS);
        openDataLink(device);
        // The device has a data link, a HEADSET connection and a bond; the mapped address has only
        // a bond.
        shadowOf(headset).addConnectedDevice(device);
        assertTrue(BluetoothManager.getInstance().isConnectedDevice(device));
        queue(savedRecord(ADDRESS, MAPPED_ADDRESS));

        // The link's close reports at once; the profile step waits for its broadcast.
        assertFalse(BluetoothManager.getInstance().isConnectedDevice(device));
        assertTrue(headset.getConnectedDevices().isEmpty());
        // Unpairing waits until the profile step has ended.
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        sendDeviceEvent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device, BluetoothProfile.EXTRA_STATE,
                BluetoothProfile.STATE_DISCONNECTED);
        // The address is unpaired first, and the mapped one only after the first BOND_NONE
        // broadcast.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, mapped.getBondState());
        sendBondNone(device);
        assertEquals(BluetoothDevice.BOND_NONE, mapped.getBondState());
        // The row is deleted only after the mapped address's bond event.
        assertTrue(isRecordSaved(ADDRESS));
        sendBondNone(mapped);

        assertFalse(isRecordSaved(ADDRESS));
        assertEquals(List.of("success " + ADDRESS), recorder.events);
        assertEquals(List.of("[remove_history] onStop. code = 0, Success"), observerReports());
    }

    @Test
    public void abortCancelsTheRunningTaskAndDropsQueuedOnes() throws InterruptedException {
        TaskManager manager = TaskManager.getInstance();
        RemoveHistoryTask running = queueBonded(ADDRESS);
        BluetoothDevice dropped = bondedDevice(MAPPED_ADDRESS);
        manager.addTask(new RemoveHistoryTask(1, new HistoryRecord().setAddress(MAPPED_ADDRESS), recorder));
        manager.abortTask(TaskBase.TASK_RECONNECT_DEVICE);
        assertTrue(running.isTaskRunning());
        // Cancels the running removal and drops the queued one, so MAPPED_ADDRESS stays bonded.
        manager.abortTask(TaskBase.TASK_REMOVE_HISTORY);

        // The next task queued is the next to run: what was dropped does not come before it. A
        // null name then does the same for whatever name is running and queued.
        queueBonded("11:22:33:44:55:03");
        manager.addTask(new RemoveHistoryTask(2, new HistoryRecord().setAddress(MAPPED_ADDRESS), recorder));
        manager.abortTask(null);
        // queueBonded returns only when the worker runs this task, so nothing dropped ran before
        // it.
        queueBonded("11:22:33:44:55:04");
        idle();

        assertEquals(BluetoothDevice.BOND_BONDED, dropped.getBondState());
        // One failed 13 (Cancelled) per cancelled running task; the two dropped tasks told the
        // recorder nothing.
        assertEquals(List.of("failed 13", "failed 13"), recorder.events);
        String cancel = "[remove_history] onCancel. reason = 0";
        assertEquals(List.of(cancel, cancel), observerReports());
    }

    @Test
    public void secondExecuteWhileRunningIsRefusedToBothListeners() throws InterruptedException {
        RemoveHistoryTask running = queueBonded(ADDRESS);
        Recorder secondObserver = new Recorder();
        running.execute(secondObserver);
        // The second observer gets stop 7 and no start; the task's own callback also gets failed
        // 7.
        assertEquals(List.of("stop 7"), secondObserver.events);
        assertEquals(List.of("failed 7"), recorder.events);
        assertTrue(running.isTaskRunning());

        // The running task still waits on its unpair step and goes on with its event.
        sendBondNone(adapter.getRemoteDevice(ADDRESS));
        // The refusal did not end the task: success still follows the bond event.
        assertEquals(List.of("failed 7", "success " + ADDRESS), recorder.events);
    }

    @Test
    public void bluetoothTurnedOffDeletesTheRecordThenReportsIt() throws InterruptedException {
        bondedDevice(ADDRESS);
        // No mapped address, so the task has one bond to remove.
        queue(savedRecord(ADDRESS, null));
        sendDeviceEvent(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        assertFalse(isRecordSaved(ADDRESS));
        // The row is deleted and success reported before failed 2, so the callback hears both.
        assertEquals(List.of("success " + ADDRESS, "failed 2"), recorder.events);
        assertEquals(List.of("[remove_history] onStop. code = 2, Bluetooth is turned off"), observerReports());
    }

    @Test
    public void stepMovesOnAfterTenSecondsAndTaskTimesOutAtThirty() throws InterruptedException {
        BluetoothDevice device = bondedDevice(ADDRESS);
        shadowOf(headset).addConnectedDevice(device);
        // HEADSET lists both devices and no profile broadcast comes, so the profile step can only
        // time out.
        shadowOf(headset).addConnectedDevice(bondedDevice(MAPPED_ADDRESS));
        queue(savedRecord(ADDRESS, MAPPED_ADDRESS));
        // After 10 s the step gives up and the device is unpaired without any profile broadcast.
        idleFor(10);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        // At 30 s in total the task times out: the row stays and code 9 goes to both callback and
        // observer.
        idleFor(20);
        assertTrue(isRecordSaved(ADDRESS));
        assertEquals(List.of("failed 9"), recorder.events);
        assertEquals(List.of("[remove_history] onStop. code = 9, Timed out"), observerReports());
    }
}
