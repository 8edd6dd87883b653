/*
 * Builds a RuntimeConfiguration for an activity. It picks an implementation class by API level,
 * loads it through the proxy environment's dex class loader and invokes its single-Activity
 * constructor; any failure becomes an IllegalStateException.
 */
package com.norvanor.abs;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Constructor;

public class RuntimeConfigurationFactory {

	public static synchronized RuntimeConfiguration getInstance(Activity activity, InterfaceProxyEnvironment proxyEnv) {
		RuntimeConfiguration toReturn = null;
		String className = null;
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		// Levels up to 10 use api3, levels 11 to 13 use api11, and level 14 or above uses api14.
		if (sdkVersion <= 10) {
			className = "com.norvanor.abs.api3.RuntimeConfigurationImpl";
    	}
		else if (sdkVersion <= 13) {
			className = "com.norvanor.abs.api11.RuntimeConfigurationImpl";
    	}
		else {
			className = "com.norvanor.abs.api14.RuntimeConfigurationImpl";
    	}
		
    	try {
			Class<? extends RuntimeConfiguration> clazz = proxyEnv.getDexClassLoader().loadClass(className).asSubclass(RuntimeConfiguration.class);

			Constructor<? extends RuntimeConfiguration> constructor = clazz.getConstructor(new Class[] {Activity.class});
			toReturn = constructor.newInstance(activity);
			
		} 
    	catch (Exception e) {
			throw new IllegalStateException(e);
		}

    	return toReturn;
	}
}
