package com.ixtevex.dayeapp.Ob;

import com.clj.fastble.data.BleDevice;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands a dropped link to every ConnectOb. Observers may add or remove themselves while being
 * notified.
 */
public class ConnectObManager {
    private static final ConnectObManager INSTANCE = new ConnectObManager();
    private final CopyOnWriteArrayList<ConnectOb> observers = new CopyOnWriteArrayList<>();

    private ConnectObManager() {
    }

    public static ConnectObManager getInstance() {
        return INSTANCE;
    }

    public void addObserver(ConnectOb ob) {
        observers.addIfAbsent(ob);
    }

    public void deleteObserver(ConnectOb ob) {
        observers.remove(ob);
    }

    public void notifyObserver(BleDevice device) {
        for (ConnectOb ob : observers) {
            ob.disConnected(device);
        }
    }
}
