package com.mivorio.dev331365.app1001184;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service (AudioService, AudioCacheService) returns from onBind. Its clients
 * read the service from serviceRef; the reference is weak, so a client that keeps the binder does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
