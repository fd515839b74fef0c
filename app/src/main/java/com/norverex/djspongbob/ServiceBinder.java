/*
 * Lets a client in the same process reach the service object directly; the test casts what bind
 * returns to ServiceBinder<AudioCacheService>.
 */
package com.norverex.djspongbob;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind, handing a bound client the service itself.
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
