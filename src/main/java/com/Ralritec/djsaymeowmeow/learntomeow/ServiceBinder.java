/*
 * Hands the service object itself to a client in the same process, and the type parameter makes
 * getService return the service's own class.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns; a client bound in the same process gets the service
 * from it.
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
