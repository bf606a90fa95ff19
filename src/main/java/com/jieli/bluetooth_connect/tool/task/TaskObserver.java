package com.jieli.bluetooth_connect.tool.task;

/**
 * 任务观察者
 * <p>
 * Receives the life cycle of one task: onStart, then onProgress, and at last either onCancel or
 * onStop.
 */
public interface TaskObserver {

    void onStart();

    void onProgress(int progress);

    void onCancel(int reason);

    void onStop(int code, String message);
}
