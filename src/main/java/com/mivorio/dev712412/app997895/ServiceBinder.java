package com.mivorio.dev712412.app997895;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed out by onBind. Clients take the service from serviceRef; the reference is weak, so it
 * does not keep a destroyed service alive and get() may give null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
