package com.Ralritec.djsaymeowmeow.learntomeow;

import android.os.Binder;

// SKELETON: to be written for real
public class ServiceBinder<T> extends Binder {
    public ServiceBinder(T service) { }
    public T getService() { throw new UnsupportedOperationException(); }
}
