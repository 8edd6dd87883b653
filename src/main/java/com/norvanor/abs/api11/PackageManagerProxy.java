/*
 * Wraps another PackageManager and forwards most calls to it unchanged. Component names and
 * intents are remapped by proxyEnv before the wrapped manager sees them. Receiver, service and
 * provider results go back through mapComponentInfo. In proxy mode, activity icons come from
 * proxyEnv, as do all intent activity queries. A package lookup for the target name is served from
 * the shell package and then mapped. PackageManagerFactory creates an instance by reflection and
 * calls the three setters before returning it, since the forwarding methods dereference these
 * fields without null checks.
 */
package com.norvanor.abs.api11;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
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

import com.norvanor.abs.IASPackageManager;
import com.norvanor.abs.InterfaceProxyEnvironment;
import com.norvanor.util.Pair;

import java.util.List;

public class PackageManagerProxy extends IASPackageManager {

	/**
	 * Passed to every proxyEnv call that has a Context overload; it is set by setContext.
	 */
	private Context context;
	
	/**
	 * Supplies remapping and target lookups; the two getActivityIcon overrides also consult its
	 * isProxyEnv on each call.
	 */
	private InterfaceProxyEnvironment proxyEnv;
	/**
	 * The wrapped manager that receives forwarded calls; it is null until setTarget, so calls made
	 * before then throw NullPointerException.
	 */
	private PackageManager target;

	@Override
	public void setProxyEnv(InterfaceProxyEnvironment aProxyEnv) {
		proxyEnv = aProxyEnv;
	}
	
	@Override
	public void setTarget(PackageManager toProxy) {
		target = toProxy;
	}
	
	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	//============================================================
	// method overrides
	//============================================================

	@Override
	public void addPackageToPreferred(String packageName) {
		// This and the other overrides that never touch proxyEnv forward their arguments to target
		// and return its result unchanged.
		target.addPackageToPreferred(packageName);
	}

	@Override
	public boolean addPermission(PermissionInfo info) {
		return target.addPermission(info);
	}

	@Override
	public void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
		target.addPreferredActivity(filter, match, set, activity);
	}

	@Override
	public int checkPermission(String permName, String pkgName) {
		return target.checkPermission(permName, pkgName);
	}

	@Override
	public int checkSignatures(String pkg1, String pkg2) {
		return target.checkSignatures(pkg1, pkg2);
	}

	@Override
	public void clearPackagePreferredActivities(String packageName) {
		target.clearPackagePreferredActivities(packageName);
	}

	@Override
	public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
		Drawable toReturn = null;
		
		// isProxyEnv is checked on each call, so when it reports false the icon comes straight
		// from target and no remapping is done.
		if (!proxyEnv.isProxyEnv()) {
			toReturn = target.getActivityIcon(activityName);
		}
		else {
			
			// A null name is rejected with NameNotFoundException before proxyEnv is asked.
			if (activityName == null) {
				throw new NameNotFoundException();
			}
			// proxyEnv looks up the icon using the stored context. The component is not remapped
			// first, and target is not consulted in this branch.
			toReturn = proxyEnv.getActivityIcon(context, activityName);
			// A null icon becomes NameNotFoundException, so this branch never returns null to
			// callers.
			if (toReturn == null) {
				throw new NameNotFoundException();
			}
		}
		
		return toReturn;
	}

	@Override
	public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
		Drawable toReturn = null;

		if (!proxyEnv.isProxyEnv()) {
			toReturn = target.getActivityIcon(intent);
		}
		else {
			// An explicit component skips resolution and reuses the ComponentName overload,
			// including its null and not-found checks.
			if (intent.getComponent() != null) {
				toReturn = this.getActivityIcon(intent.getComponent());
			}
			else {
				List<Pair<String, Integer>> resolved = proxyEnv.resolveTargetToComponentNames(context, intent);
				// No candidates means the intent matches nothing, which is reported as
				// NameNotFoundException rather than a null icon.
				if(resolved.isEmpty()) {
					throw new NameNotFoundException();
				}

				// pick the component with the highest match value
				int matchValue = resolved.get(0).getRight();
				String compName = resolved.get(0).getLeft();
				// Only a strictly larger value replaces the current pick, so ties keep the
				// earliest entry. For (A,2), (B,5), (C,5) the result is B.
				for (Pair<String, Integer> pair : resolved) {
					if (pair.getRight() > matchValue) {
						matchValue = pair.getRight();
						compName = pair.getLeft();
					}
				}
				
				// The chosen class name is paired with the target package name, not the intent's
				// package, before the ComponentName overload loads the icon.
				ComponentName name = new ComponentName(proxyEnv.getTargetPackageName(), compName);
				
				toReturn = this.getActivityIcon(name);
			}
		}
		
		return toReturn;
	}

	@Override
	public ActivityInfo getActivityInfo(ComponentName component, int flags)	throws NameNotFoundException {
		// proxyEnv is asked first using only the class name; the package name and flags are
		// ignored at this step.
		ActivityInfo toReturn = proxyEnv.getTargetActivityInfo(component.getClassName());
		if (toReturn == null) {
			// Only when proxyEnv has no entry is the component remapped and looked up in target.
			// That result is returned without mapComponentInfo, unlike receivers, services and
			// providers.
			component = proxyEnv.remapComponentName(component);
			toReturn = target.getActivityInfo(component,flags);
		}
		return toReturn;
	}

	@Override
	public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
		return target.getAllPermissionGroups(flags);
	}

	@Override
	public int getApplicationEnabledSetting(String packageName) {
		return target.getApplicationEnabledSetting(packageName);
	}

	@Override
	public Drawable getApplicationIcon(ApplicationInfo info) {
		return target.getApplicationIcon(info);
	}

	@Override
	public Drawable getApplicationIcon(String packageName) throws NameNotFoundException {
		return target.getApplicationIcon(packageName);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
		return target.getApplicationInfo(packageName, flags);
	}

	@Override
	public CharSequence getApplicationLabel(ApplicationInfo info) {
		return target.getApplicationLabel(info);
	}

	@Override
	public int getComponentEnabledSetting(ComponentName component) {
		// Remapping happens before the query, so target is asked about the remapped component;
		// setComponentEnabledSetting applies the same remapping.
		component = proxyEnv.remapComponentName(component);
		return target.getComponentEnabledSetting(component);
	}
	
	@Override
	public Drawable getDefaultActivityIcon() {
		return target.getDefaultActivityIcon();
	}

	@Override
	public Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo) {
		return target.getDrawable(packageName, resid, appInfo);
	}

	@Override
	public List<ApplicationInfo> getInstalledApplications(int flags) {
		return target.getInstalledApplications(flags);
	}

	@Override
	public List<PackageInfo> getInstalledPackages(int flags) {
		return target.getInstalledPackages(flags);
	}

	@Override
	public InstrumentationInfo getInstrumentationInfo(ComponentName className, int flags) throws NameNotFoundException {
		return target.getInstrumentationInfo(className, flags);
	}
	
	@Override
	public String getNameForUid(int uid) {
		return target.getNameForUid(uid);
	}
	
	@Override
	public int[] getPackageGids(String packageName) throws NameNotFoundException {
		return target.getPackageGids(packageName);
	}
	
	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		boolean mapPackageInfo = false;
		// Matching is done by equals on the target name, so a null packageName simply fails the
		// match and passes through.
		if (proxyEnv.getTargetPackageName().equals(packageName)) {
			mapPackageInfo = true;
			packageName = proxyEnv.getShellPackageName();
		}
		// For the target name, the query goes to target under the shell package name. A
		// NameNotFoundException from target propagates before any mapping.
		PackageInfo info = target.getPackageInfo(packageName, flags);
		if (mapPackageInfo) {
			// Only the target-name case is rewritten by mapPackageInfo; info for other packages is
			// returned exactly as target produced it.
			proxyEnv.mapPackageInfo(info);
		}
		return info;
	}
	
	@Override
	public String[] getPackagesForUid(int uid) {
		return target.getPackagesForUid(uid);
	}
	
	@Override
	public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws NameNotFoundException {
		return target.getPermissionGroupInfo(name, flags);
	}

	@Override
	public PermissionInfo getPermissionInfo(String name, int flags) throws NameNotFoundException {
		return target.getPermissionInfo(name, flags);
	}
	
	@Override
	public int getPreferredActivities(List<IntentFilter> outFilters, List<ComponentName> outActivities,	String packageName) {
		return target.getPreferredActivities(outFilters, outActivities, packageName);
	}
	
	@Override
	public List<PackageInfo> getPreferredPackages(int flags) {
		return target.getPreferredPackages(flags);
	}
	
	@Override
	public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException {
		// The component is remapped before the lookup, and every returned ActivityInfo goes
		// through mapComponentInfo whatever package it belongs to.
		component = proxyEnv.remapComponentName(component);
		ActivityInfo info = target.getReceiverInfo(component, flags);
		proxyEnv.mapComponentInfo(info);
		return info;
	}

	@Override
	public Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException {
		// Only the component name is remapped; the Resources come back from target as is.
		activityName = proxyEnv.remapComponentName(activityName);
		return target.getResourcesForActivity(activityName);
	}

	@Override
	public Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
		return target.getResourcesForApplication(app);
	}

	@Override
	public Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
		return target.getResourcesForApplication(appPackageName);
	}

	@Override
	public ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException {
		component = proxyEnv.remapComponentName(component);
		ServiceInfo info = target.getServiceInfo(component, flags);
		proxyEnv.mapComponentInfo(info);
		return info;
	}

	@Override
	public String[] getSystemSharedLibraryNames() {
		return target.getSystemSharedLibraryNames();
	}

	@Override
	public CharSequence getText(String packageName, int resid, ApplicationInfo appInfo) {
		return target.getText(packageName, resid, appInfo);
	}

	@Override
	public XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo) {
		return target.getXml(packageName, resid, appInfo);
	}

	@Override
	public boolean isSafeMode() {
		return target.isSafeMode();
	}

	@Override
	public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
		// The Intent returned by remapIntent is not kept, so target receives the same object that
		// was passed in. queryIntentActivityOptions, queryIntentServices, resolveActivity,
		// resolveService and getActivityLogo(Intent) follow the same pattern.
		proxyEnv.remapIntent(context, intent);
		return target.queryBroadcastReceivers(intent,flags);
	}

	@Override
	public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
		return target.queryContentProviders(processName, uid, flags);
	}

	@Override
	public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
		return target.queryInstrumentation(targetPackage, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		// Answered entirely by proxyEnv with the stored context; target is not called here, unlike
		// the other intent queries.
		return proxyEnv.queryIntentActivities(context, intent, flags); 
	}

	@Override
	public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
		// Both caller and intent are remapped, but the specifics array is passed to target as
		// given.
		caller = proxyEnv.remapComponentName(caller);
		proxyEnv.remapIntent(context, intent);
		return target.queryIntentActivityOptions(caller, specifics, intent, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
		proxyEnv.remapIntent(context, intent);
		return target.queryIntentServices(intent, flags);
	}

	@Override
	public List<PermissionInfo> queryPermissionsByGroup(String group, int flags) throws NameNotFoundException {
		return target.queryPermissionsByGroup(group, flags);
	}
	
	@Override
	public void removePackageFromPreferred(String packageName) {
		target.removePackageFromPreferred(packageName);
	}
	
	@Override
	public void removePermission(String name) {
		target.removePermission(name);
	}

	@Override
	public ResolveInfo resolveActivity(Intent intent, int flags) {
		proxyEnv.remapIntent(context, intent);
		return target.resolveActivity(intent,flags);
	}

	@Override
	public ProviderInfo resolveContentProvider(String name, int flags) {
		return target.resolveContentProvider(name, flags);
	}

	@Override
	public ResolveInfo resolveService(Intent service, int flags) {
		proxyEnv.remapIntent(context, service);
		return target.resolveService(service, flags);
	}

	@Override
	public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
		target.setApplicationEnabledSetting(packageName, newState, flags);
	}

	@Override
	public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
		// Uses the same remapping as getComponentEnabledSetting, so reads and writes refer to the
		// same component.
		componentName = proxyEnv.remapComponentName(componentName);
		target.setComponentEnabledSetting(componentName, newState, flags);
	}

	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		// Goes to the PackageManager base implementation rather than to target, so the wrapped
		// manager never sees this call.
		return super.getPackageArchiveInfo(archiveFilePath, flags);
	}

	@Override
	public Intent getLaunchIntentForPackage(String packageName) {
		// The launch intent for any package, including the target, comes from target without
		// remapping.
		return target.getLaunchIntentForPackage(packageName);
	}

	@Override
	public int checkSignatures(int uid1, int uid2) {
		return target.checkSignatures(uid1, uid2);
	}

	@Override
	public String getInstallerPackageName(String packageName) {
		return target.getInstallerPackageName(packageName);
	}

	@Override
	public FeatureInfo[] getSystemAvailableFeatures() {
		return target.getSystemAvailableFeatures();
	}

	@Override
	public boolean hasSystemFeature(String name) {
		return target.hasSystemFeature(name);
	}

	@Override
	public boolean addPermissionAsync(PermissionInfo info) {
		return target.addPermissionAsync(info);
	}

	@Override
	public String[] canonicalToCurrentPackageNames(String[] packageNames) {
		return target.canonicalToCurrentPackageNames(packageNames);
	}

	@Override
	public String[] currentToCanonicalPackageNames(String[] packageNames) {
		return target.currentToCanonicalPackageNames(packageNames);
	}

	@Override
	public Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException {
		// This overload remaps the ComponentName with remapComponentName; the Intent overload
		// below uses the context-taking remapIntent instead.
		activityName = proxyEnv.remapComponentName(activityName);
		return target.getActivityLogo(activityName);
	}

	@Override
	public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
		proxyEnv.remapIntent(context, intent);
		return target.getActivityLogo(intent);
	}

	@Override
	public Drawable getApplicationLogo(ApplicationInfo info) {
		return target.getApplicationLogo(info);
	}

	@Override
	public Drawable getApplicationLogo(String packageName) throws NameNotFoundException {
		return target.getApplicationLogo(packageName);
	}

	@Override
	public ProviderInfo getProviderInfo(ComponentName component, int flags) throws NameNotFoundException {
		component = proxyEnv.remapComponentName(component);
		// Follows the same remap, look up and map order as getReceiverInfo and getServiceInfo.
		ProviderInfo info = target.getProviderInfo(component, flags);
		// mapComponentInfo receives whatever target returned for the remapped component, which is
		// then handed back to the caller.
		proxyEnv.mapComponentInfo(info);
		return info;
	}

	@Override
	public void setInstallerPackageName(String targetPackage, String installerPackageName) {
		target.setInstallerPackageName(targetPackage, installerPackageName);
	}
}
