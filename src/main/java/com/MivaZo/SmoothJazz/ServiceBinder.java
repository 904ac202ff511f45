package com.MivaZo.SmoothJazz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service's onBind hands out. The service is held weakly so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
