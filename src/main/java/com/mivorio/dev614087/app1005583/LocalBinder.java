package com.mivorio.dev614087.app1005583;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service's onBind. Clients take the service from serviceRef; the
 * reference is weak so a binder kept by the system does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
