/*
 * Small replacement for the BLE library in com.clj.fastble, written from this app's callers, since
 * no package registry serves it.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan; BleManager keys its connections by the MAC address.
 */
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
