/*
 * Loads the implementation class by name, creates it once with its no-arg constructor, then caches
 * it. Synchronization ensures one instance. Any failure throws IllegalStateException, leaving the
 * cache empty for a retry.
 */
package com.norvanor.devappsdirect;

import android.content.Context;

public abstract class FlurryKeyFactory {
	private static FlurryKeyFactory instance;

	public static synchronized FlurryKeyFactory getInstance(Context context) {
		if (instance == null) {
			try {
				Class<? extends FlurryKeyFactory> clazz = context.getClassLoader()
						.loadClass("com.norvanor.devappsdirect.FlurryKeyFactoryImpl").asSubclass(FlurryKeyFactory.class);
				instance = clazz.newInstance();
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public abstract String getFlurryKey();
}
