/*
 * Wraps a service instance in a Binder so that a client in the same process can read it through
 * serviceRef.get(). That call returns null once the service has been collected.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it. The reference is weak, so a bound client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Callers must check get() for null; AudioServiceTest binds a ServiceBinder built with null on
     * purpose.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
