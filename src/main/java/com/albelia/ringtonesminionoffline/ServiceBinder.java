package com.albelia.ringtonesminionoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
