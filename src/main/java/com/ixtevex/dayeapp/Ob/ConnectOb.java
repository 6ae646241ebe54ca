package com.ixtevex.dayeapp.Ob;

import com.clj.fastble.data.BleDevice;

/**
 * Told when the link to a device drops.
 */
public interface ConnectOb {
    void disConnected(BleDevice device);
}
