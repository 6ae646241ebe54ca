/*
 * Offers the same static method shapes as android.util.Log (d, e, i, v, w, taking a tag, a message
 * and an optional Throwable). Every method ignores its arguments and returns -1, so nothing passed
 * through it is written anywhere.
 */
package com.ixtevex.dayeapp.common;

public class MyLog {

    public static int d(String tag, String msg) {
        return -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int e(String tag, String msg) {
        return -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int i(String tag, String msg) {
        return -1;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int v(String tag, String msg) {
        return -1;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int w(String tag, String msg) {
        return -1;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int w(String tag, Throwable tr) {
        return -1;
    }
}
