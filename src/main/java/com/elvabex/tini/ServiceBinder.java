/*
 * Wraps one service object so that a client in the same process can cast the binder returned by
 * onBind and call getService.
 */
package com.elvabex.tini;

import android.os.Binder;

/**
 * Binder that hands its service to clients bound in the same process.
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
