package com.midalia.siska.ragekentrung;

import android.os.Binder;

/**
 * The binder a local service hands to its bound clients, through which they reach the service.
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
