/*
 * A generic Binder that holds a reference to a service, so a client in the same process can cast
 * onBind's result and call the service directly.
 */
package com.lordenia.songs;

import android.os.Binder;

/**
 * Handed to a client that binds a local service; getService() gives the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
