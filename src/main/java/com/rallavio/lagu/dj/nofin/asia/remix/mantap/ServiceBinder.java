package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * This is the instance itself, so only clients in the same process can use it.
     */
    public T getService() {
        return service;
    }
}
