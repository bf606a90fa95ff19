/*
 * Formats under Locale.ENGLISH, so output does not vary with device language.
 */
package com.jieli.bluetooth_connect.util;

import java.util.Locale;

/**
 * 连接工具类
 */
public class ConnectUtil {

    public static String formatString(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
