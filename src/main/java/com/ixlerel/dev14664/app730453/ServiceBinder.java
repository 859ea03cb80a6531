/*
 * Holds only a weak reference to the service it was built with, which a bound client reads through
 * the public field.
 */
package com.ixlerel.dev14664.app730453;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. A bound client reaches the service
 * object through serviceRef; the weak reference does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check the result
     * before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
