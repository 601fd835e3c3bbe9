package com.selberia.radioAcidJazz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients: a bound activity takes the
 * service itself from serviceRef. The reference is weak so a binder kept by the system does not
 * keep a destroyed service alive.
 */
public class CacheBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public CacheBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
