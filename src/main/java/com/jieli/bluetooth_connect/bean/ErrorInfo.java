/*
 * Maps result codes to English descriptions: codes 0, 2, 7, 9 and 13 have fixed texts, and any
 * other code, for example 5, comes back as "Unknown error(5)".
 */
package com.jieli.bluetooth_connect.bean;

import com.jieli.bluetooth_connect.util.ConnectUtil;

/**
 * 错误信息
 */
public class ErrorInfo {

    public static String getErrDesc(int code) {
        switch (code) {
            case 0:
                return "Success";
            case 2:
                return "Bluetooth is turned off";
            case 7:
                return "A task is already in progress";
            case 9:
                return "Timed out";
            case 13:
                return "Cancelled";
            default:
                return ConnectUtil.formatString("Unknown error(%d)", code);
        }
    }
}
