package com.ixtevex.dayeapp;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.ixtevex.dayeapp.common.MyExceptionHandler;

/**
 * The app's Application: starts the BLE manager and the crash handler, and keeps itself for
 * code that has no Context at hand.
 */
public class MowerApplication extends Application {
    private static MowerApplication INSTANCE;

    public static MowerApplication getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        BleManager.getInstance().init(this);
        MyExceptionHandler.getInstance().init(this);
    }
}
