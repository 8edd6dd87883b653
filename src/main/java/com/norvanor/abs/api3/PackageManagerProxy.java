/*
 * Wraps a platform PackageManager and forwards most calls to it unchanged, but routes component,
 * intent and package lookups through an InterfaceProxyEnvironment so names are remapped before the
 * call and returned info is mapped afterward. setTarget, setContext and setProxyEnv must all be
 * called before any other method, since target, proxyEnv and context are used without null checks.
 * Icon lookups ask the environment directly when isProxyEnv() is true, and getActivityInfo tries
 * the environment's own activity info before falling back to target. getPackageInfo swaps the
 * target package name for the shell package name and passes the result through mapPackageInfo. The
 * install methods do nothing, and getPackageArchiveInfo defers to the superclass.
 */
package com.norvanor.abs.api3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvanor.abs.IASPackageManager;
import com.norvanor.abs.InterfaceProxyEnvironment;
import com.norvanor.util.Pair;

import java.util.List;

public class PackageManagerProxy extends IASPackageManager
{
	/**
	 * Platform package manager that every non-remapped call ends up on.
	 */
	private PackageManager target;
	private InterfaceProxyEnvironment proxyEnv;
	/**
	 * Handed to the environment calls that need one: remapIntent, resolveTargetToComponentNames,
	 * queryIntentActivities and getActivityIcon.
	 */
	private Context context;
	
	@Override
	public void setProxyEnv(InterfaceProxyEnvironment proxyEnv)
	{
		this.proxyEnv = proxyEnv;
	}
	
	public void setTarget(PackageManager target)
	{
		this.target = target;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}

	public void addPackageToPreferred(String packageName)
	{
		target.addPackageToPreferred(packageName);
	}

	public boolean addPermission(PermissionInfo info)
	{
		return target.addPermission(info);
	}

	public void addPreferredActivity(IntentFilter filter, int match,
			ComponentName[] set, ComponentName activity)
	{
		target.addPreferredActivity(filter, match, set, activity);
	}

	public int checkPermission(String permName, String pkgName)
	{
		return target.checkPermission(permName, pkgName);
	}

	public int checkSignatures(String pkg1, String pkg2)
	{
		return target.checkSignatures(pkg1, pkg2);
	}

	public void clearPackagePreferredActivities(String packageName)
	{
		target.clearPackagePreferredActivities(packageName);
	}

	/**
	 * Outside a proxy environment the lookup goes to target; inside it, a null name or a null icon
	 * from the environment both become NameNotFoundException, so callers never get null back.
	 */
	public Drawable getActivityIcon(ComponentName activityName)
     throws NameNotFoundException
	{
		Drawable result;
		if (!proxyEnv.isProxyEnv())
		{
			result = target.getActivityIcon(activityName);
		}
		else
		{
			// A null name is rejected here in the proxy branch, so the environment is never asked
			// about it.
			if (activityName == null) {
				throw new NameNotFoundException();
			}
			result = proxyEnv.getActivityIcon(context, activityName);
			// No icon from the proxy environment is treated as an unknown activity.
			if (result == null) {
				throw new NameNotFoundException();
			}
			
		}

		return result;
	}

	/**
	 * An explicit component goes straight to the ComponentName overload; otherwise the environment
	 * resolves the intent to candidate components and the best match is used.
	 */
	public Drawable getActivityIcon(Intent intent) throws NameNotFoundException
	{
		Drawable toReturn = null;
		if (!proxyEnv.isProxyEnv())
		{
			toReturn = target.getActivityIcon(intent);
		}
		else
		{
			if (intent.getComponent() != null)
			{
				toReturn = getActivityIcon(intent.getComponent());
			}
			else
			{
				// Each pair holds a component class name on the left and its match score on the
				// right; an empty list means nothing matched and is reported as
				// NameNotFoundException.
				List<Pair<String,Integer>> components = proxyEnv.resolveTargetToComponentNames(context, intent);
				if (components.isEmpty())
				{
					throw new NameNotFoundException();
				}
				
				// Otherwise, take the best matching intent and return its icon.
				
				int match = components.get(0).getRight();
				String component = components.get(0).getLeft();
				for (Pair<String,Integer> components_it : components)
				{
	 				if (components_it.getRight() > match)
					{
						match = components_it.getRight();
						component = components_it.getLeft();
					}
				}
				
				// The winning name is qualified with the target package name and re-enters the
				// ComponentName overload, which can still throw if the environment has no icon for
				// it.
				toReturn = getActivityIcon(new ComponentName(proxyEnv.getTargetPackageName(), component));
			}
		}
		
		return toReturn;
	}

	public ActivityInfo getActivityInfo(ComponentName className, int flags)
			throws NameNotFoundException
	{
		// The environment's activity info, looked up by class name alone, takes priority; only on
		// a miss is the name remapped and target queried, so flags affect just that fallback.
		ActivityInfo toReturn = proxyEnv.getTargetActivityInfo(className.getClassName());
		if (toReturn == null) {
			ComponentName remapped = proxyEnv.remapComponentName(className);
			toReturn = target.getActivityInfo(remapped, flags);
		}
		
		return toReturn;
	}

	public List<PermissionGroupInfo> getAllPermissionGroups(int flags)
	{
		return target.getAllPermissionGroups(flags);
	}

	public int getApplicationEnabledSetting(String packageName)
	{
		return target.getApplicationEnabledSetting(packageName);
	}

	public Drawable getApplicationIcon(ApplicationInfo info)
	{
		return target.getApplicationIcon(info);
	}

	public Drawable getApplicationIcon(String packageName)
			throws NameNotFoundException
	{
		return target.getApplicationIcon(packageName);
	}

	public ApplicationInfo getApplicationInfo(String packageName, int flags)
			throws NameNotFoundException
	{
		return target.getApplicationInfo(packageName, flags);
	}

	public CharSequence getApplicationLabel(ApplicationInfo info)
	{
		return target.getApplicationLabel(info);
	}

	public int getComponentEnabledSetting(ComponentName componentName)
	{
		// Remapped the same way as in setComponentEnabledSetting, so reads and writes refer to the
		// same component.
		ComponentName cn = proxyEnv.remapComponentName(componentName);
		return target.getComponentEnabledSetting(cn);
	}

	public Drawable getDefaultActivityIcon()
	{
		return target.getDefaultActivityIcon();
	}

	public Drawable getDrawable(String packageName, int resid,
			ApplicationInfo appInfo)
	{
		return target.getDrawable(packageName, resid, appInfo);
	}

	public List<ApplicationInfo> getInstalledApplications(int flags)
	{
		return target.getInstalledApplications(flags);
	}

	public List<PackageInfo> getInstalledPackages(int flags)
	{
		return target.getInstalledPackages(flags);
	}

	public InstrumentationInfo getInstrumentationInfo(ComponentName className,
			int flags) throws NameNotFoundException
	{
		return target.getInstrumentationInfo(className, flags);
	}

	public String getNameForUid(int uid)
	{
		return target.getNameForUid(uid);
	}

	public int[] getPackageGids(String packageName)
			throws NameNotFoundException
	{
		return target.getPackageGids(packageName);
	}

	public PackageInfo getPackageInfo(String packageName, int flags)
			throws NameNotFoundException
	{
		// Records whether the name was swapped, so only redirected results are rewritten.
		boolean mapping = false;
		
		// getTargetPackageName() is the receiver of equals, so a null packageName compares false
		// and passes through to target unchanged; only the target package is redirected.
		if (proxyEnv.getTargetPackageName().equals(packageName))
		{
			packageName = proxyEnv.getShellPackageName();
			mapping = true;
		}
		
		PackageInfo info =  target.getPackageInfo(packageName, flags);
		
		// Skipped for any other package, so their info reaches the caller exactly as target
		// returned it.
		if (mapping)
		{
			proxyEnv.mapPackageInfo(info);
		}
		return info;
	}

	public String[] getPackagesForUid(int uid)
	{
		return target.getPackagesForUid(uid);
	}

	public PermissionGroupInfo getPermissionGroupInfo(String name, int flags)
			throws NameNotFoundException
	{
		return target.getPermissionGroupInfo(name, flags);
	}

	public PermissionInfo getPermissionInfo(String name, int flags)
			throws NameNotFoundException
	{
		return target.getPermissionInfo(name, flags);
	}

	public int getPreferredActivities(List<IntentFilter> outFilters,
			List<ComponentName> outActivities, String packageName)
	{
		return target.getPreferredActivities(outFilters, outActivities,
				packageName);
	}

	public List<PackageInfo> getPreferredPackages(int flags)
	{
		return target.getPreferredPackages(flags);
	}

	public ActivityInfo getReceiverInfo(ComponentName className, int flags)
			throws NameNotFoundException
	{
		// The name is remapped before the lookup and the returned info goes through
		// mapComponentInfo, the same pairing getServiceInfo uses.
		ComponentName cn = proxyEnv.remapComponentName(className);		
		ActivityInfo info = target.getReceiverInfo(cn, flags);
		proxyEnv.mapComponentInfo(info);
		
		return info;
	}

	public Resources getResourcesForActivity(ComponentName activityName)
			throws NameNotFoundException
	{
		ComponentName cn = proxyEnv.remapComponentName(activityName);
		
		return target.getResourcesForActivity(cn);
	}

	public Resources getResourcesForApplication(ApplicationInfo app)
			throws NameNotFoundException
	{
		return target.getResourcesForApplication(app);
	}

	public Resources getResourcesForApplication(String appPackageName)
			throws NameNotFoundException
	{
		return target.getResourcesForApplication(appPackageName);
	}

	public ServiceInfo getServiceInfo(ComponentName className, int flags)
			throws NameNotFoundException
	{
		ComponentName cn = proxyEnv.remapComponentName(className);
		ServiceInfo info = target.getServiceInfo(cn, flags);
		
		proxyEnv.mapComponentInfo(info);
		
		return info;
	}

	public String[] getSystemSharedLibraryNames()
	{
		return target.getSystemSharedLibraryNames();
	}

	public CharSequence getText(String packageName, int resid,
			ApplicationInfo appInfo)
	{
		return target.getText(packageName, resid, appInfo);
	}

	public XmlResourceParser getXml(String packageName, int resid,
			ApplicationInfo appInfo)
	{
		return target.getXml(packageName, resid, appInfo);
	}

	public boolean isSafeMode()
	{
		return target.isSafeMode();
	}

	public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags)
	{
		// remapIntent returns nothing and the same Intent object is then passed to target, so any
		// remapping lands on the caller's own Intent.
		proxyEnv.remapIntent(context, intent);
		return target.queryBroadcastReceivers(intent, flags);
	}

	public List<ProviderInfo> queryContentProviders(String processName,
			int uid, int flags)
	{
		return target.queryContentProviders(processName, uid, flags);
	}

	public List<InstrumentationInfo> queryInstrumentation(
			String targetPackage, int flags)
	{
		return target.queryInstrumentation(targetPackage, flags);
	}

	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags)
	{
		// Answered entirely by the environment; target is not queried here.
		return proxyEnv.queryIntentActivities(context, intent, flags);
	}

	public List<ResolveInfo> queryIntentActivityOptions(
			ComponentName caller, Intent[] specifics, Intent intent, int flags)
	{
		// Both the caller name and the main intent are remapped, while the specifics array is
		// passed through as given.
		ComponentName cn = proxyEnv.remapComponentName(caller);
		proxyEnv.remapIntent(context, intent);
		
		return target.queryIntentActivityOptions(cn, specifics, intent, flags);
	}

	public List<ResolveInfo> queryIntentServices(Intent intent, int flags)
	{
		proxyEnv.remapIntent(context, intent);
		return target.queryIntentServices(intent, flags);
	}

	public List<PermissionInfo> queryPermissionsByGroup(String group, int flags)
			throws NameNotFoundException
	{
		return target.queryPermissionsByGroup(group, flags);
	}

	public void removePackageFromPreferred(String packageName)
	{
		target.removePackageFromPreferred(packageName);
	}

	public void removePermission(String name)
	{
		target.removePermission(name);
	}

	public ResolveInfo resolveActivity(Intent intent, int flags)
	{
		// Remapped the same way as the query methods, so resolution and queries see the same
		// intent.
		proxyEnv.remapIntent(context, intent);
		return target.resolveActivity(intent, flags);
	}

	public ProviderInfo resolveContentProvider(String name, int flags)
	{
		return target.resolveContentProvider(name, flags);
	}

	public ResolveInfo resolveService(Intent intent, int flags)
	{
		proxyEnv.remapIntent(context, intent);
		return target.resolveService(intent, flags);
	}

	public void setApplicationEnabledSetting(String packageName,
			int newState, int flags)
	{
		target.setApplicationEnabledSetting(packageName, newState, flags);
	}

	public void setComponentEnabledSetting(ComponentName componentName,
			int newState, int flags)
	{ 
		ComponentName cn = proxyEnv.remapComponentName(componentName);
		target.setComponentEnabledSetting(cn, newState, flags);

	}

	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) 
	{
		// Uses the superclass implementation rather than target.
		return super.getPackageArchiveInfo(archiveFilePath, flags);
	}

	/**
	 * Neither install overload installs anything or calls the observer; both return immediately.
	 */
	public void installPackage(Uri packageURI) {
	}

	public void installPackage(Uri packageURI, IPackageInstallObserver observer,
			int flags) {
	}

	@Override
	public Intent getLaunchIntentForPackage(String packageName)
			throws NameNotFoundException 
	{
		// No name mapping here, unlike getPackageInfo, so a target package name is looked up as
		// is.
		return target.getLaunchIntentForPackage(packageName);
	}
}
