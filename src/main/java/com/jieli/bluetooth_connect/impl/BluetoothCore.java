package com.jieli.bluetooth_connect.impl;

import android.content.Context;

/**
 * 蓝牙库入口
 * <p>
 * A host app calls {@link #init(Context)} once with its Context before it uses the library.
 */
public class BluetoothCore {
    private static volatile Context context;

    public static void init(Context context) {
        BluetoothCore.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
