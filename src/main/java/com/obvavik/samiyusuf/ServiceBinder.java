/*
 * Carries one service object to a bound client, which reads it through serviceReference and gets
 * null once the service has been collected.
 */
package com.obvavik.samiyusuf;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself; weak, so a client that outlives the service does not keep it.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
