package com.meldetec.doaqunutoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients take the service from reference; the
 * weak reference keeps a client's binder from holding a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        this.reference = new WeakReference<T>(service);
    }
}
