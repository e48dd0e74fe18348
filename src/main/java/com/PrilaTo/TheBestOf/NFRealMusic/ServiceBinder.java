/*
 * Clients reach the service through serviceRef.get(), which returns null once the service has been
 * garbage collected, so each use needs a null check.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client of a local service; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
