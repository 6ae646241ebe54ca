package com.ixtevex.dayeapp.Ob;

/**
 * Told of every notification received from the mower.
 */
public interface DataOb {
    void dataChange(byte[] data);
}
