/*
 * Reports a history record operation: the record on success, else a code and message.
 */
package com.jieli.bluetooth_connect.interfaces.callback;

import com.jieli.bluetooth_connect.bean.history.HistoryRecord;

/**
 * 历史记录操作回调
 */
public interface OnHistoryRecordCallback {

    void onSuccess(HistoryRecord record);

    void onFailed(int code, String message);
}
