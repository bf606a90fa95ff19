/*
 * Logs through android.util.Log with the method label in brackets: d("T", "run", "ok") logs "[run]
 * ok" under tag T.
 */
package com.jieli.bluetooth_connect.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class JL_Log {

    public static void d(String tag, String method, String message) {
        Log.d(tag, formatMessage(method, message));
    }

    public static void w(String tag, String method, String message) {
        Log.w(tag, formatMessage(method, message));
    }

    private static String formatMessage(String method, String message) {
        return ConnectUtil.formatString("[%s] %s", method, message);
    }
}
