/*
 * Static shortcuts that hand subscribers and sticky events straight to EventBus.getDefault(), so
 * every caller registers with and posts to that one shared default bus.
 */
package com.ixtevex.dayeapp.EventBus;

import org.greenrobot.eventbus.EventBus;

/**
 * Shortcuts to the default EventBus.
 */
public class EventBusUtils {

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }
}
