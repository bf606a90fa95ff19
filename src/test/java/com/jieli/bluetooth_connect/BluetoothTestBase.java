/*
 * Shared Robolectric set-up for the tests. Before each test it starts the library with that test's
 * Application, clears the BluetoothManager and HistoryRecordDbHelper singletons so they rebuild on
 * it, and gives the adapter shadow proxies; after each test it closes the task queue. Helpers make
 * bonded devices, open data links, write and check history rows in SQLite, send broadcasts and run
 * the main looper, read the queue's logged outcomes and wait for its worker.
 */
package com.jieli.bluetooth_connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.data.HistoryRecordDbHelper;
import com.jieli.bluetooth_connect.impl.BluetoothCore;
import com.jieli.bluetooth_connect.impl.BluetoothManager;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.interfaces.callback.OnHistoryRecordCallback;
import com.jieli.bluetooth_connect.tool.task.TaskManager;
import com.jieli.bluetooth_connect.tool.task.TaskObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Set-up shared by the tests: the library started with the application Context, the A2DP and
 * HEADSET proxies handed to the adapter, and the stack's broadcasts sent as the stack would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BluetoothTestBase {
    /**
     * Upper-case so BluetoothAdapter accepts them; the tests use the second as the first device's
     * mapped address.
     */
    protected static final String ADDRESS = "11:22:33:44:55:01";
    protected static final String MAPPED_ADDRESS = "11:22:33:44:55:02";

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothHeadset headset;
    /**
     * One Recorder serves as task observer, history callback and Bluetooth callback at once, so
     * its list shows their relative order.
     */
    protected final Recorder recorder = new Recorder();

    @Before
    public void setUpLibrary() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothCore.init(app);
        // Robolectric gives each test a new Application: the singletons built on the last one go.
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        ReflectionHelpers.setStaticField(HistoryRecordDbHelper.class, "instance", null);
        adapter = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Set before any test builds BluetoothManager, whose constructor requests both proxies
        // from this adapter; only headset is kept, since tests change its connected devices.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
    }

    @After
    public void closeTaskManager() {
        // @After runs even when a test fails, so the queue is closed whatever the test left in it.
        TaskManager.getInstance().close();
    }

    protected BluetoothDevice bondedDevice(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Bonded and with a created bond, so the library's unpair step has a bond to remove.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /** Opens the library's data link; the shadow's connect() plays the device's answer. */
    protected void openDataLink(BluetoothDevice device) {
        BluetoothManager.getInstance().connectBtDevice(device);
        // get(0) takes the device's first GATT client, so this fits one data link per device per
        // test; afterwards isConnectedDevice is true.
        shadowOf(device).getBluetoothGatts().get(0).connect();
    }

    protected HistoryRecord savedRecord(String address, String mappedAddress) {
        ContentValues values = new ContentValues();
        values.put(HistoryRecordDbHelper.COLUMN_ADDRESS, address);
        values.put(HistoryRecordDbHelper.COLUMN_MAPPED_ADDRESS, mappedAddress);
        // Written straight into SQLite so a test starts with a saved record; an address already in
        // the table hits the primary key and adds no row.
        HistoryRecordDbHelper.getInstance().getWritableDatabase().insert(HistoryRecordDbHelper.TABLE_HISTORY_RECORD, null, values);
        return new HistoryRecord().setAddress(address).setMappedAddress(mappedAddress);
    }

    protected boolean isRecordSaved(String address) {
        // The primary key allows at most one row, so count 1 means saved and 0 means absent.
        return HistoryRecordDbHelper.getInstance().getReadableDatabase().query(HistoryRecordDbHelper.TABLE_HISTORY_RECORD,
                null, HistoryRecordDbHelper.COLUMN_ADDRESS + " = ?", new String[]{address}, null, null, null).getCount() == 1;
    }

    /** Sends a broadcast as the Bluetooth stack would and lets the main looper deliver it. */
    protected void sendDeviceEvent(String action, BluetoothDevice device, String extra, int value) {
        // device may be null, as for adapter state; extra names the int extra the receiver reads
        // for this action. The receiver runs on the main looper, hence the idle before any
        // assertion.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(extra, value));
        idle();
    }

    protected void sendBondNone(BluetoothDevice device) {
        // The tests send it after an unpair step to report the bond gone.
        sendDeviceEvent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
    }

    /** What the queue's own observer was told at each task's end, as TaskManager logs it. */
    protected List<String> observerReports() {
        List<String> reports = new ArrayList<>();
        // Keeps, in logged order, the TaskManager lines naming onStop or onCancel, such as
        // "[remove_history] onStop. code = 0, Success".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TaskManager")) {
            if (item.msg.contains("onStop") || item.msg.contains("onCancel")) reports.add(item.msg);
        }
        return reports;
    }

    protected void idle() {
        // Runs whatever is due on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(int seconds) {
        // Moves the main looper's clock ahead and runs delayed tasks that fall due, so timeouts
        // pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits until the queue's worker has run the task's execute and waits for its result. */
    protected void awaitWorker(Object task) throws InterruptedException {
        TaskManager manager = TaskManager.getInstance();
        // Polls every 10 ms for at most 500 rounds, about 5 s. Being current is not enough, since
        // execute may still be running, so the worker must also be WAITING.
        for (int i = 0; i < 500; i++) {
            if (manager.getCurrentTask() == task && manager.getState() == Thread.State.WAITING) return;
            Thread.sleep(10);
        }
        throw new AssertionError("The worker did not reach " + task);
    }

    /** Writes down every event that reaches it, in order. */
    public static class Recorder implements TaskObserver, OnHistoryRecordCallback, BluetoothEventCallback {
        /**
         * Thread-safe list, since events arrive from the queue's worker and the main looper while
         * the test thread reads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onProgress(int progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onCancel(int reason) {
            events.add("cancel " + reason);
        }

        @Override
        public void onStop(int code, String message) {
            events.add("stop " + code);
        }

        @Override
        public void onSuccess(HistoryRecord record) {
            events.add("success " + record.getAddress());
        }

        @Override
        public void onFailed(int code, String message) {
            events.add("failed " + code);
        }

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasConnectedDevice) {
            events.add("adapter " + bEnabled + " " + bHasConnectedDevice);
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            // status stays a raw int, for example 2 for connected.
            events.add("connection " + device.getAddress() + " " + status);
        }

        @Override
        public void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
            events.add("profile " + device.getAddress() + " " + status);
        }

        @Override
        public void onBondStatus(BluetoothDevice device, int status) {
            events.add("bond " + device.getAddress() + " " + status);
        }
    }
}
