package com.ixtevex.dayeapp.Ob;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every received notification to every DataOb. Observers may add or remove themselves
 * while being notified.
 */
public class DataObManager {
    private static final DataObManager INSTANCE = new DataObManager();
    private final CopyOnWriteArrayList<DataOb> observers = new CopyOnWriteArrayList<>();

    private DataObManager() {
    }

    public static DataObManager getInstance() {
        return INSTANCE;
    }

    public void addObserver(DataOb ob) {
        observers.addIfAbsent(ob);
    }

    public void deleteObserver(DataOb ob) {
        observers.remove(ob);
    }

    public void notifyObserver(byte[] data) {
        for (DataOb ob : observers) {
            ob.dataChange(data);
        }
    }
}
