package com.aldatia.nigeriansong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that is bound from within this process; it hands the service itself to
 * the client. The reference is weak so a client that keeps the binder does not keep the service.
 */
public class LocalBinder<S> extends Binder {
    final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
