/*
 * Small replacement for the BLE library in com.clj.fastble, written from this app's callers, since
 * no package registry serves it.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Outcome of one write (after its last piece), on the main thread.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess();

    public abstract void onWriteFailure(BleException exception);
}
