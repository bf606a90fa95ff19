/*
 * Removes one history record by first tearing down the Bluetooth links and bond of its device,
 * then of its mapped device, then deleting the record from the database. execute registers a
 * Bluetooth event listener, arms a 30-second overall timeout and starts a four-stage cycle kept in
 * Wrapper. Each device stage walks three sub-steps: disconnect the transfer link, disconnect the
 * classic profiles, unpair. A matching Bluetooth event or a 10-second per-step timeout moves each
 * sub-step on, and stages whose device cannot be resolved are skipped. Wrapping back to idle, the
 * overall timeout or abort ends the run through stopTask, while turning the adapter off jumps
 * straight to the delete stage.
 */
package com.jieli.bluetooth_connect.tool.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.data.HistoryRecordDbHelper;
import com.jieli.bluetooth_connect.impl.BluetoothManager;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.interfaces.callback.OnHistoryRecordCallback;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.ConnectUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

/**
 * 删除历史记录任务
 *
 */
public class RemoveHistoryTask extends TaskBase {
    /**
     * Per-sub-step wait in milliseconds; when it elapses the step counts as done and the next
     * sub-step runs.
     */
    private static final long DELETE_DEVICE_TIMEOUT = 10000L;

    //状态
    private static final int STATE_IDLE = 0;//删除历史记录空闲状态
    private static final int STATE_REMOVE_DEVICE = 1; //先删除设备
    private static final int STATE_REMOVE_MAPPED_DEVICE = 2;//如果有映射地址，删除映射地址
    private static final int STATE_REMOVE_HISTORY = 3;//移除历史记录

    //删除设备相关的状态
    private static final int STATUS_NONE = 0;
    /**
     * Sub-steps run in this order for each device; the counter wraps from 3 back to STATUS_NONE,
     * which hands control back to nextState.
     */
    private static final int STATUS_DISCONNECT_TRANSFER = 1;
    private static final int STATUS_DISCONNECT_CLASSIC = 2;
    private static final int STATUS_UNBOUND_DEVICE = 3;

    private static final int MSG_REMOVE_HISTORY_TIMEOUT = 0xA001;
    /**
     * This message carries the BluetoothDevice in msg.obj so the timeout can resume that device's
     * sub-steps.
     */
    private static final int MSG_DELETE_DEVICE_TIMEOUT = 0xA002;

    private final BluetoothManager btOp;
    private final Wrapper wrapper;
    /**
     * Bound to the main looper, so both timeouts and the observer notifications posted through it
     * run on the main thread.
     */
    private final Handler uiHandler;

    public RemoveHistoryTask(int id, HistoryRecord historyRecord, OnHistoryRecordCallback callback) {
        super(id, TASK_REMOVE_HISTORY);
        // Overall timeout ends the run with code 9; a per-step timeout advances the sub-step as if
        // the device had answered. Returning true marks the message handled.
        uiHandler = new Handler(Looper.getMainLooper(), msg -> {
            if (MSG_REMOVE_HISTORY_TIMEOUT == msg.what) {
                JL_Log.w(tag, "MSG_REMOVE_HISTORY_TIMEOUT", "");
                stopTask(9);
            } else if (MSG_DELETE_DEVICE_TIMEOUT == msg.what) {
                if (msg.obj instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    JL_Log.d(tag, "MSG_DELETE_DEVICE_TIMEOUT", "device : " + device);
                    nextRemoveStatus(device);
                }
            }
            return true;
        });
        wrapper = new Wrapper(historyRecord, callback);
        btOp = BluetoothManager.getInstance();
    }

    public HistoryRecord getHistoryRecord() {
        return wrapper.getHistoryRecord();
    }

    @Override
    public boolean isTaskRunning() {
        // The flag lives in TaskBase; onStart sets it, and onStop or onCancel clears it.
        return isRunning;
    }

    @Override
    public boolean abort() {
        if (!isTaskRunning()) return false;
        // Code 13 makes stopTask report to the observer through onCancel instead of onStop;
        // returning false when idle makes repeat aborts no-ops.
        stopTask(13);
        return true;
    }

    @Override
    public void execute(TaskObserver observer) {
        // A second execute while running is refused with code 7 to both listeners; the running
        // task keeps its progress.
        if (isTaskRunning()) {
            JL_Log.d(tag, "execute", "Task in progress.");
            if (observer != null) {
                observer.onStop(7, ErrorInfo.getErrDesc(7));
            }
            if (wrapper.callback != null) {
                wrapper.callback.onFailed(7, ErrorInfo.getErrDesc(7));
            }
            return;
        }
        this.observer = observer;
        // The listener must be registered before any disconnect is issued, since its events drive
        // the sub-steps.
        btOp.registerBluetoothCallback(mEventCallback);
        // Whole-run limit of 30 s; stopTask removes this message on every exit through it.
        uiHandler.sendEmptyMessageDelayed(MSG_REMOVE_HISTORY_TIMEOUT, 30000);
        // onStart sets the running flag before the first step, so the listener's isTaskRunning
        // guard already passes when early events arrive.
        onStart(uiHandler);
        // The state is IDLE after construction or after reset, so this first advance lands on
        // STATE_REMOVE_DEVICE.
        nextState(0);
    }

    /**
     * Advances the stage counter by one and runs that stage. A stage with nothing to do calls
     * nextState again directly, so one call can pass several stages: with an unresolvable device
     * and an equal mapped address the trace is 1 skip, 2 skip, 3 delete, 0 stop.
     */
    private void nextState(int reason) {
        HistoryRecord historyRecord = wrapper.getHistoryRecord();
        // The modulo wraps STATE_REMOVE_HISTORY back to STATE_IDLE, which ends the task.
        wrapper.setState((wrapper.getState() + 1) % 4);
        int state = wrapper.getState();
        JL_Log.d(tag, "nextState", "state : " + printRemoveState(state) + ", reason : " + reason);
        switch (state) {
            case STATE_IDLE:
                // reason is 0 on a normal finish and 2 when the adapter listener forced the delete
                // stage.
                stopTask(reason);
                return;
            case STATE_REMOVE_DEVICE: {
                BluetoothDevice device = getRemoteDevice(historyRecord.getAddress());
                if (null == device) {
                    nextState(reason);
                    return;
                }
                // Resetting the sub-step counter makes nextRemoveStatus start at
                // STATUS_DISCONNECT_TRANSFER.
                wrapper.setRemoveStatus(STATUS_NONE);
                nextRemoveStatus(device);
                break;
            }
            case STATE_REMOVE_MAPPED_DEVICE: {
                // A mapped address equal to the main one was already handled in the previous
                // stage.
                if (historyRecord.getAddress().equals(historyRecord.getMappedAddress())) {
                    JL_Log.d(tag, "nextState", "Same address, skip processing");
                    nextState(reason);
                    return;
                }
                BluetoothDevice device = getRemoteDevice(historyRecord.getMappedAddress());
                if (null == device) {
                    nextState(reason);
                    return;
                }
                wrapper.setRemoveStatus(STATUS_NONE);
                nextRemoveStatus(device);
                break;
            }
            case STATE_REMOVE_HISTORY:
                removeHistory(0);
                break;
        }
    }

    /**
     * Advances the sub-step counter and issues that step's operation for device. A step with
     * nothing to do, or whose operation returns false, recurses at once. Otherwise it returns and
     * waits for a matching event or the 10 s timeout, both of which call back here. After
     * STATUS_UNBOUND_DEVICE the counter wraps to STATUS_NONE and control goes back to nextState.
     */
    private void nextRemoveStatus(BluetoothDevice device) {
        int removeStatus = wrapper.getRemoveStatus();
        // Clearing the device means events left over from earlier steps no longer match until a
        // new wait is armed below.
        wrapper.setRemoveStatus((++removeStatus) % 4).setDevice(null);
        removeStatus = wrapper.getRemoveStatus();
        JL_Log.d(tag, "nextRemoveStatus", "removeStatus : " + printRemoveStatus(removeStatus));
        // Cancels the previous step's timeout so it cannot fire a second advance.
        uiHandler.removeMessages(MSG_DELETE_DEVICE_TIMEOUT);
        switch (removeStatus) {
            case STATUS_NONE:
                nextState(0);
                break;
            case STATUS_DISCONNECT_TRANSFER: {//断开传输通道连接
                if (btOp.isConnectedDevice(device)) {
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_DELETE_DEVICE_TIMEOUT, device), DELETE_DEVICE_TIMEOUT);
                    // The listener compares incoming events against this device to tell when the
                    // step has finished.
                    wrapper.setDevice(device);
                    btOp.disconnectBtDevice(device);
                    break;
                }
                nextRemoveStatus(device);
            }
            break;
            case STATUS_DISCONNECT_CLASSIC://断开经典蓝牙设备
                if (btOp.isConnectedByProfile(device) == BluetoothProfile.STATE_CONNECTED) {
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_DELETE_DEVICE_TIMEOUT, device), DELETE_DEVICE_TIMEOUT);
                    wrapper.setDevice(device);
                    // When disconnectByProfiles returns false the step falls through; the
                    // recursive call below cancels the timeout just armed and clears the device.
                    if (btOp.disconnectByProfiles(device)) break;
                }
                nextRemoveStatus(device);
                break;
            case STATUS_UNBOUND_DEVICE: {//解绑设备
                if (btOp.isPaired(device)) {
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_DELETE_DEVICE_TIMEOUT, device), DELETE_DEVICE_TIMEOUT);
                    wrapper.setDevice(device);
                    // Same pattern as above: a failed unpair request moves straight on, and the
                    // pending timeout is removed by the next call.
                    if (btOp.tryToUnPair(device)) break;
                }
                nextRemoveStatus(device);
            }
            break;
            default:
                nextState(0);
                break;
        }
    }

    /**
     * Builds log labels only; an out-of-range value is shown with its number.
     */
    private static String printRemoveState(int state) {
        String removeStateStr;
        switch (state) {
            case STATE_IDLE:
                removeStateStr = "STATE_IDLE(0)";
                break;
            case STATE_REMOVE_DEVICE:
                removeStateStr = "STATE_REMOVE_DEVICE(1)";
                break;
            case STATE_REMOVE_MAPPED_DEVICE:
                removeStateStr = "STATE_REMOVE_MAPPED_DEVICE(2)";
                break;
            case STATE_REMOVE_HISTORY:
                removeStateStr = "STATE_REMOVE_HISTORY(3)";
                break;
            default:
                removeStateStr = ConnectUtil.formatString("Unknown State(%d)", state);
                break;
        }
        return removeStateStr;
    }

    private static String printRemoveStatus(int status) {
        String statusStr;
        switch (status) {
            case STATUS_NONE:
                statusStr = "STATUS_NONE(0)";
                break;
            case STATUS_DISCONNECT_TRANSFER:
                statusStr = "STATUS_DISCONNECT_TRANSFER(1)";
                break;
            case STATUS_DISCONNECT_CLASSIC:
                statusStr = "STATUS_DISCONNECT_CLASSIC(2)";
                break;
            case STATUS_UNBOUND_DEVICE:
                statusStr = "STATUS_UNBOUND_DEVICE(3)";
                break;
            default:
                statusStr = ConnectUtil.formatString("Unknown State(%d)", status);
                break;
        }
        return statusStr;
    }

    /**
     * Deletes the record, reports success, then advances from stage 3 to IDLE, which stops with
     * the given reason. The guard ignores calls made outside the delete stage.
     */
    private void removeHistory(int reason) {
        if (wrapper.state != STATE_REMOVE_HISTORY) return;
        HistoryRecord historyRecord = wrapper.getHistoryRecord();
        HistoryRecordDbHelper.getInstance().deleteHistoryRecord(historyRecord);
        if (null != wrapper.callback) {
            wrapper.callback.onSuccess(historyRecord);
        }
        // With reason 2 from the adapter listener, stopTask also calls onFailed after the
        // onSuccess above, since that reason is nonzero.
        nextState(reason);
    }

    /**
     * Single exit path: reason 0 is a normal finish and skips onFailed; 13 reaches the observer as
     * a cancel, and any other code as a stop.
     */
    private void stopTask(int reason) {
        String msg = ErrorInfo.getErrDesc(reason);
        JL_Log.d(tag, "stopTask", "reason : " + reason + ", " + msg);
        if (wrapper.callback != null && reason != 0) {
            wrapper.callback.onFailed(reason, msg);
        }
        // Resetting returns the wrapper to IDLE so a later execute starts again from the first
        // stage.
        wrapper.reset();
        btOp.unregisterBluetoothCallback(mEventCallback);
        if (reason == 13) {
            onCancel(uiHandler, 0);
        } else {
            onStop(uiHandler, reason, msg);
        }
        // Pending timeouts are dropped so none fires into a stopped or later run.
        uiHandler.removeMessages(MSG_DELETE_DEVICE_TIMEOUT);
        uiHandler.removeMessages(MSG_REMOVE_HISTORY_TIMEOUT);
    }

    /**
     * Holds the fixed record and callback plus the per-run stage, sub-step and awaited device;
     * reset clears only the per-run part so the task can be executed again.
     */
    public static class Wrapper {
        private final HistoryRecord historyRecord;
        private final OnHistoryRecordCallback callback;
        private int state;//删除历史记录状态
        private int removeStatus;// 删除设备状态
        /**
         * Device whose event the current sub-step awaits; null when no event is awaited.
         */
        private BluetoothDevice device;

        public Wrapper(HistoryRecord historyRecord, OnHistoryRecordCallback callback) {
            state = STATE_IDLE;
            this.historyRecord = historyRecord;
            this.callback = callback;
        }

        public OnHistoryRecordCallback getCallback() {
            return callback;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public HistoryRecord getHistoryRecord() {
            return historyRecord;
        }

        public int getRemoveStatus() {
            return removeStatus;
        }

        public int getState() {
            return state;
        }

        public void reset() {
            state = STATE_IDLE;
            removeStatus = STATUS_NONE;
            device = null;
        }

        public Wrapper setDevice(BluetoothDevice device) {
            this.device = device;
            return this;
        }

        public Wrapper setRemoveStatus(int removeStatus) {
            this.removeStatus = removeStatus;
            return this;
        }

        public Wrapper setState(int state) {
            this.state = state;
            return this;
        }

        @Override
        public String toString() {
            return "Wrapper{" +
                    "historyRecord=" + historyRecord +
                    ", callback=" + callback +
                    ", state=" + state +
                    ", removeStatus=" + removeStatus +
                    ", device=" + device +
                    '}';
        }
    }

    /**
     * Registered in execute and unregistered in stopTask; each handler also checks isTaskRunning
     * because events can still arrive after the run has stopped.
     */
    private final BluetoothEventCallback mEventCallback = new BluetoothEventCallback() {
        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasConnectedDevice) {
            if (!isTaskRunning()) return;
            if (!bEnabled) {//蓝牙关闭
                // With the adapter off, the remaining device sub-steps are skipped and the record
                // is deleted directly.
                wrapper.setState(STATE_REMOVE_HISTORY);
                removeHistory(2);
            }
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            if (!isTaskRunning()) return;
            if (BluetoothUtil.deviceEquals(device, wrapper.getDevice())) {
                // STATE_CONNECTING is intermediate. Any other status ends the current step.
                if (status != BluetoothProfile.STATE_CONNECTING) {
                    nextRemoveStatus(device);
                }
            }
        }

        @Override
        public void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
            if (!isTaskRunning()) return;
            if (BluetoothUtil.deviceEquals(device, wrapper.getDevice())) {
                // Same rule for the classic connection status: anything but connecting ends the
                // current sub-step.
                if (status != BluetoothProfile.STATE_CONNECTING) {
                    nextRemoveStatus(device);
                }
            }
        }

        @Override
        public void onBondStatus(BluetoothDevice device, int status) {
            if (!isTaskRunning()) return;
            // BOND_BONDING is intermediate; any other bond state ends the unpair step.
            if (BluetoothUtil.deviceEquals(device, wrapper.getDevice()) && status != BluetoothDevice.BOND_BONDING) {
                nextRemoveStatus(device);
            }
        }
    };
}
