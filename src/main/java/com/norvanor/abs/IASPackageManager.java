/*
 * Declares the PackageManager subclass that the factory creates by class name and then configures
 * through these three setters.
 */
package com.norvanor.abs;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class IASPackageManager extends PackageManager {
	
	public abstract void setProxyEnv(InterfaceProxyEnvironment aProxyEnv);
	public abstract void setTarget(PackageManager toProxy);
	public abstract void setContext(Context context);
}
