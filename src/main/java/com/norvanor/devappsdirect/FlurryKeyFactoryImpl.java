/*
 * The concrete subclass that FlurryKeyFactory loads by name. It returns a fixed constant.
 */
package com.norvanor.devappsdirect;

public class FlurryKeyFactoryImpl extends FlurryKeyFactory {
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

	@Override
	public String getFlurryKey() {
		return FLURRY_KEY;
	}
}
