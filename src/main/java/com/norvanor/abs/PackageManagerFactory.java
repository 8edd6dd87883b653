/*
 * Returns a PackageManager for the caller. When the environment is not proxying, the given manager
 * comes back unchanged. Otherwise the caller gets a version-specific IASPackageManager that wraps
 * it. That proxy class is chosen by platform API level, loaded through the environment's dex class
 * loader, and built with its no-argument constructor. It is then given the environment, the
 * wrapped manager and the context before it is returned.
 */
package com.norvanor.abs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PackageManagerFactory {

	public static synchronized PackageManager getInstance(Context context, PackageManager toProxy, InterfaceProxyEnvironment proxyEnv) {
	 	
		// if we are in a proxy environment, return a proxy
		if (proxyEnv.isProxyEnv()) {
			IASPackageManager toReturn = null;
			String className = null;
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	    	
			// Each branch takes the first upper bound the level fits, so levels 9 and 10 both load
			// the api9 class and any level above 16 loads api17.
			if (sdkVersion <= 3) {
				className = "com.norvanor.abs.api3.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 4) {
				className = "com.norvanor.abs.api4.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 7) {
				className = "com.norvanor.abs.api7.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 8) {
				className = "com.norvanor.abs.api8.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 10) {
				className = "com.norvanor.abs.api9.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 11) {
				className = "com.norvanor.abs.api11.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 12) {
				className = "com.norvanor.abs.api12.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 13) {
				className = "com.norvanor.abs.api13.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 14) {
				className = "com.norvanor.abs.api14.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 15) {
				className = "com.norvanor.abs.api15.PackageManagerProxy";
	    	}
			else if (sdkVersion <= 16) {
				className = "com.norvanor.abs.api16.PackageManagerProxy";
	    	}
			else {
				className = "com.norvanor.abs.api17.PackageManagerProxy";
	    	}
	    	
	    	try {
				Class<? extends IASPackageManager> clazz = proxyEnv.getDexClassLoader().loadClass(className).asSubclass(IASPackageManager.class);
				toReturn = clazz.newInstance();
			} 
			catch (Exception e) {
				// Any failure to load, cast or instantiate the class surfaces as an unchecked
				// IllegalStateException.
				throw new IllegalStateException(e);
			}
			
	    	toReturn.setProxyEnv(proxyEnv);
	    	toReturn.setTarget(toProxy);
	    	toReturn.setContext(context);
	    	
	    	toProxy = toReturn;
		}
		
		return toProxy;
	}
}
