/*
 * Stand-in for com.ypy.eventbus.EventBus, which no registry serves. It hands every call on to
 * greenrobot's EventBus 2.4.0: subscribers' onEventMainThread methods run on the main thread.
 */
package com.ypy.eventbus;

public class EventBus {
    private static final EventBus defaultInstance = new EventBus();

    public static EventBus getDefault() {
        return defaultInstance;
    }

    public void register(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        de.greenrobot.event.EventBus.getDefault().post(event);
    }
}
