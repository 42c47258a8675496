/*
 * A client casts the IBinder it receives to LocalBinder and calls getService() to get the service
 * object.
 */
package com.rennelin.tembangkenanganmp3;

import android.os.Binder;

/**
 * Hands a client in the same process the service that it bound to.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
