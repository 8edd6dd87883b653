/*
 * Declares what a proxy environment supplies to the version-specific PackageManagerProxy and to
 * the factories. It reports whether proxying is active, gives the shell and target package names,
 * and provides the class loader that loads version-specific classes. It also offers lookups that
 * resolve, remap or rewrite components, intents and package data.
 */
package com.norvanor.abs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.norvanor.util.Pair;

import java.util.List;

public interface InterfaceProxyEnvironment {

	public boolean isProxyEnv();
	public String getShellPackageName();
	public String getTargetPackageName();
	public Drawable getActivityIcon(ComponentName component) throws PackageManager.NameNotFoundException;
	public Drawable getActivityIcon(Context context, ComponentName component) throws PackageManager.NameNotFoundException;
	public int getActivityIconResId(ComponentName component);
	public ClassLoader getDexClassLoader();
	public ActivityInfo getTargetActivityInfo(String className);
	/**
	 * Each pair holds a component class name and an integer match value. PackageManagerProxy picks
	 * the entry with the largest value and pairs its name with getTargetPackageName().
	 */
	public List<Pair<String, Integer>> resolveTargetToComponentNames(Intent intent);
	public List<Pair<String, Integer>> resolveTargetToComponentNames(Context context, Intent incomingIntent);
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags);
	public List<ResolveInfo> queryIntentActivities(Context context, Intent intent, int flags);
	public ComponentName remapComponentName(ComponentName component);
	public Intent remapIntent(Intent intent);
	public Intent remapIntent(Context context, Intent intent);
	public void mapPackageInfo(PackageInfo info);
	public void mapComponentInfo(ComponentInfo info);
}
