/*
 * Wraps the private SharedPreferences file "mower" in one shared instance tied to the application
 * context. It offers int reads and writes and boolean reads.
 */
package com.ixtevex.dayeapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's preferences file.
 */
public class PreferencesUtil {
    private static final String FILE_NAME = "mower";
    private static PreferencesUtil instance;
    /**
     * Kept so that getInstance can tell whether the application context has changed.
     */
    private final Context context;
    private final SharedPreferences sp;

    private PreferencesUtil(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new instance is made when the application context changed, so none outlives its
     * Application.
     */
    public static synchronized PreferencesUtil getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by identity, so a new Application gets a new instance and a new preferences
        // object.
        if (instance == null || instance.context != app) {
            instance = new PreferencesUtil(app);
        }
        return instance;
    }

    public void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        sp.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }
}
