/*
 * Wraps Android's Bluetooth stack as a lazily built singleton. It opens and closes its own GATT
 * links, asks the A2DP and HEADSET proxies which devices they hold, removes bonds through hidden
 * methods, and passes the stack's events to registered BluetoothEventCallbacks. The constructor
 * registers a receiver for adapter, bond and profile-connection broadcasts and requests both
 * proxies, which profileListener stores when they arrive. gattCallback keeps links and
 * connectedLinks current, and the receiver reads connectedLinks when the adapter changes state.
 */
package com.jieli.bluetooth_connect.impl;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.util.JL_Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙操作管理器
 * <p>
 * Drives Android's Bluetooth API: the library's own data link (a GATT link), the A2DP and HEADSET
 * profiles and the bond, and reports the stack's events to the registered callbacks.
 */
public class BluetoothManager {
    private static final String TAG = BluetoothManager.class.getSimpleName();
    private static volatile BluetoothManager instance;
    /**
     * Read once from BluetoothCore; if init has not run, it is null and the constructor throws at
     * registerReceiver.
     */
    private final Context context;
    // Callbacks register on the task queue's thread; events arrive on the main thread.
    private final CopyOnWriteArrayList<BluetoothEventCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * GATT clients this manager opened, by address; an entry is removed and its client closed only
     * when that address reports STATE_DISCONNECTED.
     */
    private final Map<String, BluetoothGatt> links = new ConcurrentHashMap<>();
    // Addresses of held links that have reported STATE_CONNECTED.
    private final Set<String> connectedLinks = ConcurrentHashMap.newKeySet();
    /**
     * Each proxy is null until profileListener receives it and again after its service
     * disconnects; volatile so the listener's write is seen by queries on other threads.
     */
    private volatile BluetoothProfile a2dp;
    private volatile BluetoothProfile headset;

    private BluetoothManager() {
        context = BluetoothCore.getContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        // The manager or adapter is null on hardware without Bluetooth; then no proxy is
        // requested, so profile queries report disconnected and disconnectByProfiles returns
        // false.
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null == manager ? null : manager.getAdapter();
        if (null != adapter) {
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        }
    }

    public static BluetoothManager getInstance() {
        // Double-checked locking on a volatile field: the lock is taken only while instance is
        // null, so the receiver is registered once per instance.
        if (null == instance) {
            synchronized (BluetoothManager.class) {
                if (null == instance) {
                    instance = new BluetoothManager();
                }
            }
        }
        return instance;
    }

    public void registerBluetoothCallback(BluetoothEventCallback callback) {
        // addIfAbsent keeps a callback from being added twice, so each event reaches it once; null
        // is ignored.
        if (null != callback) callbacks.addIfAbsent(callback);
    }

    public void unregisterBluetoothCallback(BluetoothEventCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Opens the library's data link to the device, kept by address until it disconnects.
     */
    public boolean connectBtDevice(BluetoothDevice device) {
        // autoConnect is false, so the stack tries a direct connection; true means only that the
        // attempt started, and isConnectedDevice turns true once gattCallback sees
        // STATE_CONNECTED.
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
        if (null == gatt) return false;
        links.put(device.getAddress(), gatt);
        return true;
    }

    public boolean isConnectedDevice(BluetoothDevice device) {
        return null != device && connectedLinks.contains(device.getAddress());
    }

    public void disconnectBtDevice(BluetoothDevice device) {
        BluetoothGatt gatt = null == device ? null : links.get(device.getAddress());
        // Only asks the link to go down; the client leaves links and is closed when
        // STATE_DISCONNECTED arrives. An address with no held link does nothing.
        if (null != gatt) gatt.disconnect();
    }

    public int isConnectedByProfile(BluetoothDevice device) {
        // STATE_CONNECTED if A2DP or HEADSET lists the device, otherwise STATE_DISCONNECTED, also
        // when a proxy is missing; connecting states are never returned.
        return getConnectedProxies(device).isEmpty() ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED;
    }

    public boolean disconnectByProfiles(BluetoothDevice device) {
        boolean ret = false;
        for (BluetoothProfile proxy : getConnectedProxies(device)) {
            try {
                // disconnect(BluetoothDevice) is hidden by Android.
                Object result = proxy.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(proxy, device);
                // True if any proxy's call returned true; an exception on one proxy is logged and
                // the other is still tried.
                ret |= Boolean.TRUE.equals(result);
            } catch (Exception e) {
                JL_Log.w(TAG, "disconnectByProfiles", "occurred exception : " + e);
            }
        }
        return ret;
    }

    public boolean isPaired(BluetoothDevice device) {
        return null != device && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean tryToUnPair(BluetoothDevice device) {
        // A null device or a missing method ends in the catch and returns false; true means only
        // that removal started, and the new state comes later as a bond broadcast.
        try {
            // removeBond() is hidden by Android.
            return Boolean.TRUE.equals(device.getClass().getMethod("removeBond").invoke(device));
        } catch (Exception e) {
            JL_Log.w(TAG, "tryToUnPair", "occurred exception : " + e);
            return false;
        }
    }

    private List<BluetoothProfile> getConnectedProxies(BluetoothDevice device) {
        List<BluetoothProfile> proxies = new ArrayList<>();
        // Each field is read once into the array, so a proxy nulled meanwhile is not dereferenced;
        // A2DP comes first, and a null device gives an empty list.
        for (BluetoothProfile proxy : new BluetoothProfile[]{a2dp, headset}) {
            if (null != proxy && null != device && proxy.getConnectedDevices().contains(device)) {
                proxies.add(proxy);
            }
        }
        return proxies;
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                a2dp = proxy;
            } else if (profile == BluetoothProfile.HEADSET) {
                headset = proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                a2dp = null;
            } else if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            JL_Log.d(TAG, "onConnectionStateChange", "device : " + address + ", status : " + status + ", newState : " + newState);
            // The sets change before any callback runs, so a callback asking isConnectedDevice
            // sees the new state; connecting and disconnecting change nothing but are still passed
            // on.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedLinks.add(address);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedLinks.remove(address);
                // Closing releases the client, so a later connectBtDevice for this address starts
                // a new one.
                BluetoothGatt link = links.remove(address);
                if (null != link) link.close();
            }
            for (BluetoothEventCallback callback : callbacks) {
                callback.onConnection(device, newState);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null == action) return;
            // Null for the adapter state broadcast, which carries no device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Turning states are dropped. bHasConnectedDevice counts this manager's data
                    // links only, so if Bluetooth goes off before a link reports its disconnect,
                    // callbacks get false and true.
                    if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) break;
                    for (BluetoothEventCallback callback : callbacks) {
                        callback.onAdapterStatus(state == BluetoothAdapter.STATE_ON, !connectedLinks.isEmpty());
                    }
                    break;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    for (BluetoothEventCallback callback : callbacks) {
                        callback.onBondStatus(device, bondState);
                    }
                    break;
                }
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
                    // Both profiles share one callback method, so a callback cannot tell A2DP from
                    // HEADSET; a missing state extra reads as disconnected.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    for (BluetoothEventCallback callback : callbacks) {
                        callback.onBtDeviceConnectStatus(device, state);
                    }
                    break;
                }
            }
        }
    };
}
