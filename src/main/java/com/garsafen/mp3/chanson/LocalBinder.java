/*
 * Keeps the bound service only through a weak reference, so reference.get() returns null once that
 * service has been collected.
 */
package com.garsafen.mp3.chanson;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Object> reference;

    public LocalBinder(Object service) {
        reference = new WeakReference<Object>(service);
    }
}
