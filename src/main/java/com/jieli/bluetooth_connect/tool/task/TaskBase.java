/*
 * Base for the queued Bluetooth tasks: it keeps id, name and the running flag, and turns lifecycle
 * changes into TaskObserver calls. A subclass calls onStart when work begins and onStop or
 * onCancel to finish, and only the first finishing call after onStart reaches the observer. Each
 * notification is posted to the Handler when one is passed, otherwise it runs on the calling
 * thread.
 */
package com.jieli.bluetooth_connect.tool.task;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.jieli.bluetooth_connect.impl.BluetoothCore;
import com.jieli.bluetooth_connect.util.BluetoothUtil;

abstract class TaskBase {
    public static final String TASK_RECONNECT_DEVICE = "reconnect_device";
    public static final String TASK_REMOVE_HISTORY = "remove_history";
    /**
     * Runtime subclass's simple name, used as the log tag.
     */
    protected final String tag;
    protected final int id;
    protected final String name;
    /**
     * Volatile because it is set and read from different threads, such as the worker thread,
     * handler threads and Bluetooth callbacks.
     */
    protected volatile boolean isRunning;
    /**
     * Set by the subclass in execute; posted runnables read it when they run, so they call
     * whichever observer is set at that moment.
     */
    protected TaskObserver observer;

    public TaskBase(int id, String name) {
        this.tag = getClass().getSimpleName();
        this.id = id;
        this.name = name;
    }

    public Context getContext() {
        return BluetoothCore.getContext();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getRemoteDevice(String address) {
        return BluetoothUtil.getRemoteDevice(getContext(), address);
    }

    public abstract boolean abort();

    public abstract void execute(TaskObserver observer);

    public abstract boolean isTaskRunning();

    /**
     * Clears isRunning and tells whether it was set, in one step, so that when onCancel and onStop
     * meet on two threads only one of them reaches the observer.
     */
    private synchronized boolean stopRunning() {
        boolean wasRunning = isRunning;
        isRunning = false;
        return wasRunning;
    }

    public void onCancel(Handler uiHandler, int reason) {
        if (stopRunning()) {
            if (null != uiHandler) {
                uiHandler.post(() -> {
                    if (null != observer) {
                        observer.onCancel(reason);
                    }
                });
            } else {
                if (null != observer) {
                    observer.onCancel(reason);
                }
            }
        }
    }

    public void onProgress(Handler uiHandler, int progress) {
        // Progress is dropped once the task has stopped; the check is made at call time, not when
        // the posted runnable runs.
        if (isRunning) {
            if (null != uiHandler) {
                uiHandler.post(() -> {
                    if (null != observer) {
                        observer.onProgress(progress);
                    }
                });
            } else {
                if (null != observer) {
                    observer.onProgress(progress);
                }
            }
        }
    }

    public void onStart(Handler uiHandler) {
        // Set directly instead of through stopRunning, so starting is not synchronized against a
        // concurrent stop.
        isRunning = true;
        if (null != uiHandler) {
            uiHandler.post(() -> {
                if (null != observer) {
                    observer.onStart();
                }
            });
        } else {
            if (null != observer) {
                observer.onStart();
            }
        }
    }

    public void onStop(Handler uiHandler, int code, String message) {
        // A stop arriving after a cancel, or the reverse, finds the flag already cleared and is
        // silently dropped.
        if (stopRunning()) {
            if (null != uiHandler) {
                uiHandler.post(() -> {
                    if (null != observer) {
                        observer.onStop(code, message);
                    }
                });
            } else {
                if (null != observer) {
                    observer.onStop(code, message);
                }
            }
        }
    }

    public String printBtDeviceInfo(BluetoothDevice device) {
        return BluetoothUtil.printBtDeviceInfo(getContext(), device);
    }
}
