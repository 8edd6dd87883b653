/*
 * Forwards package-manager queries to a wrapped PackageManager, but reroutes those that concern
 * the hosted target package through an InterfaceProxyEnvironment. The three setters supply the
 * proxy environment, the real manager and a Context, and most methods then read those fields
 * without null checks, so all three must be set before anything else is called. Many methods pass
 * straight through. Others remap a ComponentName or Intent before delegating, and some pass the
 * result through mapComponentInfo or mapPackageInfo. Activity icon lookups and activity intent
 * queries can be answered by the proxy environment instead of the real manager.
 */
package com.norvanor.abs.api12;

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
	 * Passed to the proxy environment in calls that need a Context: icon lookup, intent
	 * resolution, intent remapping and activity queries.
	 */
	private Context context;
	/**
	 * The real package manager that receives every call this class does not answer itself.
	 */
	private PackageManager target;
	/**
	 * Decides, through isProxyEnv, whether icon lookups are served by the proxy. It also supplies
	 * the target and shell package names and the component and intent remapping.
	 */
	private InterfaceProxyEnvironment proxyEnv;

	/**
	 * None of the three setters validates its argument, and later calls dereference these fields
	 * directly.
	 */
	@Override
	public void setProxyEnv(InterfaceProxyEnvironment env) {
		this.proxyEnv = env;
	}

	@Override
	public void setTarget(PackageManager targetPackageManager) {
		this.target = targetPackageManager;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void addPackageToPreferred(String packageName) {
		this.target.addPackageToPreferred(packageName);
	}

	@Override
	public boolean addPermission(PermissionInfo permissionInfo) {
		return target.addPermission(permissionInfo);
	}

	@Override
	public void addPreferredActivity(IntentFilter filter, int match,
			ComponentName[] set, ComponentName activity) {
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
		this.target.clearPackagePreferredActivities(packageName);
	}

	/**
	 * Outside proxy mode the name goes unchanged to the real manager. In proxy mode the proxy
	 * environment supplies the icon using the stored context.
	 */
	@Override
	public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
		Drawable result = null;
		if (!this.proxyEnv.isProxyEnv())
			result = this.target.getActivityIcon(activityName);
		else {
			// In proxy mode a null name is rejected here, before it reaches the proxy environment.
			if (activityName == null)
				throw new NameNotFoundException();
			
			result = this.proxyEnv.getActivityIcon(this.context, activityName);
			// A null icon from the proxy becomes NameNotFoundException, so in proxy mode callers
			// get either a Drawable or the exception, not null.
			if (result == null)
				throw new NameNotFoundException();
		}
		
		return result;
	}

	@Override
	public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
		if (this.proxyEnv.isProxyEnv()) {
			// An explicit component skips resolution and goes through the ComponentName overload,
			// which applies the same null checks.
			if (intent.getComponent() != null)
				return this.getActivityIcon(intent.getComponent());
			
			List<Pair<String, Integer>> componentNames = this.proxyEnv.resolveTargetToComponentNames(this.context, intent);
			
			// An empty resolution result is reported as not found, which also keeps the get(0)
			// calls below from failing on an empty list.
			if (componentNames.isEmpty())
				throw new NameNotFoundException();
			
			// Pick the component with the highest match value.
			int matchValue = componentNames.get(0).getRight();
			String compName = componentNames.get(0).getLeft();
			for (Pair<String, Integer> pair : componentNames) {
				// Strict greater-than means ties keep the earlier entry. For [(A,1),(B,3),(C,3)],
				// matchValue goes from 1 to 3 at B, and C is not greater, so B is chosen.
				if (pair.getRight() > matchValue) {
					matchValue = pair.getRight();
					compName = pair.getLeft();
				}
			}
			
			// Resolved entries carry only a class name, so it is paired with the target package
			// name before the icon lookup.
			ComponentName cn = new ComponentName(this.proxyEnv.getTargetPackageName(), compName);
			return this.getActivityIcon(cn);
		} else
			return target.getActivityIcon(intent);
	}

	@Override
	public ActivityInfo getActivityInfo(ComponentName component, int flags)
			throws NameNotFoundException {
		// Only the class name is used at this step, so the component's package is ignored. Info
		// held by the proxy environment wins. Otherwise the component is remapped and the real
		// manager is asked, and its NameNotFoundException propagates to the caller.
		ActivityInfo toReturn = this.proxyEnv.getTargetActivityInfo(component.getClassName());
		
		if (toReturn == null) {
			ComponentName remapped = this.proxyEnv.remapComponentName(component);
			toReturn = target.getActivityInfo(remapped, flags);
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
	public Drawable getApplicationIcon(String packageName)
			throws NameNotFoundException {
		return target.getApplicationIcon(packageName);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String packageName, int flags)
			throws NameNotFoundException {
		return target.getApplicationInfo(packageName, flags);
	}

	@Override
	public CharSequence getApplicationLabel(ApplicationInfo info) {
		return target.getApplicationLabel(info);
	}

	@Override
	public int getComponentEnabledSetting(ComponentName component) {
		// The component is remapped before the query, so the real manager reports the enabled
		// state of the mapped component rather than the one the caller named.
		ComponentName remapped = this.proxyEnv.remapComponentName(component);
		return target.getComponentEnabledSetting(remapped);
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
	public InstrumentationInfo getInstrumentationInfo(ComponentName component,
			int flags) throws NameNotFoundException {
		return target.getInstrumentationInfo(component, flags);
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
	public PackageInfo getPackageInfo(String packageName, int flags)
			throws NameNotFoundException {
		boolean mapPackageInfo = false;
		// A request for the target package is served with the shell package's info and then
		// mapped. Any other name, including the shell package's own name, is passed through
		// unchanged and not mapped.
		if (this.proxyEnv.getTargetPackageName().equals(packageName)) {
			mapPackageInfo = true;
			packageName = this.proxyEnv.getShellPackageName();			
		}
		
		PackageInfo info = target.getPackageInfo(packageName, flags);
		
		if (mapPackageInfo) {
			// The return value is not used, so any mapping has to change info in place.
			this.proxyEnv.mapPackageInfo(info);			
		}
		
		return info;
	}

	@Override
	public String[] getPackagesForUid(int uid) {
		return target.getPackagesForUid(uid);
	}

	@Override
	public PermissionGroupInfo getPermissionGroupInfo(String name, int flags)
			throws NameNotFoundException {
		return target.getPermissionGroupInfo(name, flags);
	}

	@Override
	public PermissionInfo getPermissionInfo(String name, int flags)
			throws NameNotFoundException {
		return target.getPermissionInfo(name, flags);
	}

	@Override
	public int getPreferredActivities(List<IntentFilter> outFilters,
			List<ComponentName> outActivities, String packageName) {
		return target.getPreferredActivities(outFilters, outActivities, packageName);
	}

	@Override
	public List<PackageInfo> getPreferredPackages(int flags) {
		return target.getPreferredPackages(flags);
	}

	@Override
	public ActivityInfo getReceiverInfo(ComponentName component, int flags)
			throws NameNotFoundException {
		ComponentName remapped = this.proxyEnv.remapComponentName(component);
		// Unlike getPackageInfo, the result is passed to mapComponentInfo whichever package the
		// component belongs to.
		ActivityInfo info = target.getReceiverInfo(remapped, flags);
		
		// As with package info, the result of mapComponentInfo is unused, so the caller gets info
		// as that call leaves it.
		this.proxyEnv.mapComponentInfo(info);
		
		return info;
	}

	@Override
	public Resources getResourcesForActivity(ComponentName activityName)
			throws NameNotFoundException {
		ComponentName remapped = this.proxyEnv.remapComponentName(activityName);
		return target.getResourcesForActivity(remapped);
	}

	@Override
	public Resources getResourcesForApplication(ApplicationInfo app)
			throws NameNotFoundException {
		return target.getResourcesForApplication(app);
	}

	@Override
	public Resources getResourcesForApplication(String appPackageName)
			throws NameNotFoundException {
		return target.getResourcesForApplication(appPackageName);
	}

	@Override
	public ServiceInfo getServiceInfo(ComponentName component, int flags)
			throws NameNotFoundException {
		ComponentName remapped = this.proxyEnv.remapComponentName(component);
		// Follows the same remap, query and map sequence as getReceiverInfo.
		ServiceInfo info = target.getServiceInfo(remapped, flags);
		
		this.proxyEnv.mapComponentInfo(info);
		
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
		// The return value of remapIntent is not used, and the real manager receives the same
		// Intent object. Any remapping therefore has to happen on the caller's intent, and the
		// caller still sees the change afterwards.
		this.proxyEnv.remapIntent(this.context, intent);
		return target.queryBroadcastReceivers(intent, flags);
	}

	@Override
	public List<ProviderInfo> queryContentProviders(String processName, int uid,
			int flags) {
		return target.queryContentProviders(processName, uid, flags);
	}

	@Override
	public List<InstrumentationInfo> queryInstrumentation(String targetPackage,
			int flags) {
		return target.queryInstrumentation(targetPackage, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		// Answered entirely by the proxy environment, and the real manager is not consulted here.
		// The intent is not remapped first, unlike the other intent queries.
		return this.proxyEnv.queryIntentActivities(this.context, intent, flags);
	}
	
	@Override
	public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller,
			Intent[] specifics, Intent intent, int flags) {
		// Only the caller component and the main intent are remapped. The specifics array goes to
		// the real manager exactly as given.
		ComponentName remappedCaller = this.proxyEnv.remapComponentName(caller);
		this.proxyEnv.remapIntent(this.context, intent);
		return target.queryIntentActivityOptions(remappedCaller, specifics, intent, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
		this.proxyEnv.remapIntent(this.context, intent);
		return target.queryIntentServices(intent, flags);
	}

	@Override
	public List<PermissionInfo> queryPermissionsByGroup(String group, int flags)
			throws NameNotFoundException {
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
		// Uses the same in-place intent remapping as the query methods before resolving.
		this.proxyEnv.remapIntent(this.context, intent);
		return target.resolveActivity(intent, flags);
	}

	@Override
	public ProviderInfo resolveContentProvider(String name, int flags) {
		// Not doing anything with this at the moment.
		return target.resolveContentProvider(name, flags);
	}

	@Override
	public ResolveInfo resolveService(Intent intent, int flags) {
		// Resolves services after the same in-place remapping of the caller's intent.
		this.proxyEnv.remapIntent(this.context, intent);
		return target.resolveService(intent, flags);
	}

	@Override
	public void setApplicationEnabledSetting(String packageName, int newState,
			int flags) {
		target.setApplicationEnabledSetting(packageName, newState, flags);
	}

	@Override
	public void setComponentEnabledSetting(ComponentName componentName, int newState,
			int flags) {
		// Changes are applied to the remapped component, so the enabled state set by the caller
		// lands on the mapped component.
		ComponentName remappedCN = this.proxyEnv.remapComponentName(componentName);
		target.setComponentEnabledSetting(remappedCN, newState, flags);		
	}

	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		// The only method here that goes to the superclass instead of the wrapped manager.
		return super.getPackageArchiveInfo(archiveFilePath, flags);
	}

	@Override
	public Intent getLaunchIntentForPackage(String packageName) {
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
	public boolean hasSystemFeature(String featureName) {
		return target.hasSystemFeature(featureName);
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
	public Drawable getActivityLogo(ComponentName activityName)
			throws NameNotFoundException {
		
		// Logo lookups remap unconditionally and do not consult isProxyEnv, unlike the icon
		// lookups above.
		ComponentName rcn = this.proxyEnv.remapComponentName(activityName);
		return target.getActivityLogo(rcn);
	}

	@Override
	public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
		// The intent is remapped in place before the real manager resolves the logo.
		this.proxyEnv.remapIntent(context, intent);		
		return target.getActivityLogo(intent);
	}

	@Override
	public Drawable getApplicationLogo(ApplicationInfo info) {
		return target.getApplicationLogo(info);
	}

	@Override
	public Drawable getApplicationLogo(String packageName)
			throws NameNotFoundException {
		return target.getApplicationLogo(packageName);
	}

	@Override
	public ProviderInfo getProviderInfo(ComponentName component, int flags)
			throws NameNotFoundException {
		ComponentName rcn = this.proxyEnv.remapComponentName(component);
		// Provider info gets the same remap and mapComponentInfo handling as service and receiver
		// info.
		ProviderInfo info = target.getProviderInfo(rcn, flags);
		
		this.proxyEnv.mapComponentInfo(info);
		
		return info;
	}

	@Override
	public void setInstallerPackageName(String targetPackage,
			String installerPackageName) {
		target.setInstallerPackageName(targetPackage, installerPackageName);
	}


}
