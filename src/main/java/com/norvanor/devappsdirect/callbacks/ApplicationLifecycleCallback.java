/*
 * Loads a saved analytics identifier when the application is created, into a static field that
 * ActivityLifecycleCallback attaches to its events.
 */
package com.norvanor.devappsdirect.callbacks;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationLifecycleCallback implements com.norvanor.callbacks.ApplicationLifecycleCallback{
	
    // Analytics identifier read from shared preferences, if stored.
    public static String GUID;
	@Override
	public void onApplicationCreate(Application application) {
        final SharedPreferences pref = application.getSharedPreferences("org.norvanor.ANALYTICS_INFO_PREF", Context.MODE_PRIVATE);
        // The contains check leaves GUID null, rather than the empty default, when no value was
        // saved.
        if(pref.contains("ANALYTICS_INFO_KEY")==true){
            GUID=pref.getString("ANALYTICS_INFO_KEY","");
        }
	}
}
