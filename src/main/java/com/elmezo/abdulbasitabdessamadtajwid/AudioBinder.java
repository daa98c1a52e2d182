/*
 * Carries a service instance from onBind to a ServiceConnection in the same process; the client
 * reads serviceRef.get() and must handle null.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder returned by the app's own services (AudioService, AudioCacheService). Clients in
 * the same process take the service out of serviceRef. The reference is weak so that a client
 * still holding the binder of a destroyed service does not keep that service alive; get() may
 * therefore return null.
 */
public class AudioBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
