/*
 * Small replacement for the BLE library in com.clj.fastble, written from this app's callers, since
 * no package registry serves it.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/**
 * Reports each device a scan finds, once per MAC address, on the main thread.
 */
public abstract class BleScanCallback {

    public abstract void onScanning(BleDevice bleDevice);
}
