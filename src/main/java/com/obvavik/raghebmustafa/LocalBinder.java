package com.obvavik.raghebmustafa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference keeps the binder from holding the
 * service after it is destroyed.
 */
public class LocalBinder<T> extends Binder {

	final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
