/*
 * Forwards register, unregister and post to a wrapped Otto bus. A post made off the main thread is
 * handed to a main-looper Handler, so its subscribers run there.
 */
package com.ixlazo.a3049.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Wraps a bus so that events posted from any thread reach it on the main thread.
 */
public class MainThreadBus extends Bus {

    private final Bus bus;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadBus(Bus bus) {
        this.bus = bus;
    }

    @Override
    public void register(Object object) {
        bus.register(object);
    }

    @Override
    public void unregister(Object object) {
        bus.unregister(object);
    }

    @Override
    public void post(final Object event) {
        // A post already on the main thread is dispatched at once, so subscribers have run before
        // post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
