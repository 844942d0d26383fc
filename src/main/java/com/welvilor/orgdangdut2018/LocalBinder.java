/*
 * Wraps a service in a weak reference for binding within the same process. Clients call
 * serviceRef.get() and must handle null once the service has been collected.
 */
package com.welvilor.orgdangdut2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * {@link Binder} returned by the services of this app to clients in the same process.
 * The reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
