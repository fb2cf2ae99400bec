package com.mivorio.dev295341.app366048;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
