/*
 * Small replacement for the BLE library in com.clj.fastble, written from this app's callers, since
 * no package registry serves it.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Outcome of turning on notifications, then each notified value, on the main thread.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
