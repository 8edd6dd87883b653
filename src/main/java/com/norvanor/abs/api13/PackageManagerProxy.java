/*
 * Presents a PackageManager to code running under the proxy environment, forwarding each call to a
 * wrapped target PackageManager and translating names along the way. setTarget, setProxyEnv and
 * setContext must all run before any other method, because the delegating methods dereference
 * target and proxyEnv without checks. Calls that name a component or carry an intent are first
 * rewritten through the InterfaceProxyEnvironment, and the component or package info that comes
 * back is mapped again before it is returned. Activity icons in proxy mode, activity info and
 * activity queries are answered by the environment itself, with the target used as a fallback or
 * in non-proxy mode. The remaining methods pass straight through unchanged.
 */
package com.norvanor.abs.api13;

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

@SuppressWarnings("deprecation")
public class PackageManagerProxy extends IASPackageManager {

	/**
	 * Real PackageManager that receives every delegated or fallback call.
	 */
	private PackageManager target;
	/**
	 * Handed to the environment for icon lookup, intent resolution and intent remapping; this
	 * class never uses it directly.
	 */
	private Context context;
	/**
	 * Supplies the proxy-mode flag, the target and shell package names, and the component, intent
	 * and info mappings used throughout.
	 */
	private InterfaceProxyEnvironment proxyEnv;
	
	@Override
	public void setProxyEnv(InterfaceProxyEnvironment env) {
		this.proxyEnv = env;
	}

	@Override
	public void setTarget(PackageManager target) {
		this.target = target;
	}

	@Override
	public void setContext(Context value) {
		context = value;
	}

	@Override
	public void addPackageToPreferred(String packageName) {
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
	public int checkPermission(String permName, String packageName) {
		return target.checkPermission(permName, packageName);
	}

	@Override
	public int checkSignatures(String pkg1, String pkg2) {
		return target.checkSignatures(pkg1, pkg2);
	}

	@Override
	public void clearPackagePreferredActivities(String packageName) {
		target.clearPackagePreferredActivities(packageName);
	}

	/**
	 * In non-proxy mode the target answers as usual. In proxy mode the icon comes only from the
	 * environment, and both a null component and a null icon raise NameNotFoundException, so
	 * callers never get null back in that mode.
	 */
	@Override
	public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {

		Drawable toReturn = null;
		
		if(!proxyEnv.isProxyEnv()) {
			toReturn = target.getActivityIcon(activityName);
		} else {
			if(activityName == null) {
				throw new NameNotFoundException();
			}
			toReturn = proxyEnv.getActivityIcon(context, activityName);
			if(toReturn == null) {
				throw new NameNotFoundException();
			}
		}
		
		return toReturn;
	}

	/**
	 * In proxy mode, an intent with an explicit component goes straight to the ComponentName
	 * overload. Otherwise the environment resolves the intent to candidate class names with match
	 * scores, and the best one is looked up under the target package name. An empty candidate list
	 * means nothing matched and raises NameNotFoundException.
	 */
	@Override
	public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
		Drawable toReturn = null;
		
		if(!proxyEnv.isProxyEnv()) {
			toReturn = target.getActivityIcon(intent);
		} else {
			if(intent.getComponent() != null) {
				toReturn = getActivityIcon(intent.getComponent());
			} else {
				List<Pair<String, Integer>> componentNames = proxyEnv.resolveTargetToComponentNames(context, intent);
				if(componentNames.isEmpty()) {
					throw new NameNotFoundException();
				}
				
				// use the component with the highest match value
				int matchValue = componentNames.get(0).getRight();
				String compName = componentNames.get(0).getLeft();
				// Only a strictly greater score replaces the current pick, so ties keep the
				// earliest entry. For example, with [("A",1),("B",3),("C",3)] the loop moves to B
				// at 3, then keeps B because C's 3 is not greater.
				for(Pair<String, Integer> p : componentNames) {
					if(p.getRight() > matchValue) {
						matchValue = p.getRight();
						compName = p.getLeft();
					}
				}
				// The chosen entry is only a class name, so it is paired with the target package
				// here. The recursive call applies the proxy-mode null checks, so a missing icon
				// still ends in NameNotFoundException.
				toReturn = getActivityIcon(new ComponentName(proxyEnv.getTargetPackageName(), compName));
			}
		}
		return toReturn;
	}

	/**
	 * The environment is asked first, keyed on the class name alone, so component must be
	 * non-null. Only when the environment returns null is the component remapped and the target
	 * queried, and that fallback result is returned without any info mapping.
	 */
	@Override
	public ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException {
		ActivityInfo toReturn = proxyEnv.getTargetActivityInfo(component.getClassName());
		
		if(toReturn == null) {
			component = proxyEnv.remapComponentName(component);
			toReturn = target.getActivityInfo(component, flags);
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

	/**
	 * Package-level lookups like this one pass the name through untouched; getPackageInfo is the
	 * only method here that translates the target package name.
	 */
	@Override
	public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
		return target.getApplicationInfo(packageName, flags);
	}

	@Override
	public CharSequence getApplicationLabel(ApplicationInfo info) {
		return target.getApplicationLabel(info);
	}

	/**
	 * The component is swapped for the environment's mapping before delegating, so the target is
	 * asked about the remapped name, not the one the caller passed.
	 */
	@Override
	public int getComponentEnabledSetting(ComponentName component) {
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
	public InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags) throws NameNotFoundException {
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

	/**
	 * A request for the target package is answered from the shell package. Asking for the target
	 * name fetches the shell package's PackageInfo, passes that object to mapPackageInfo and
	 * returns the same object. Any other name, including null, goes through unchanged, since
	 * equals is called on the target package name rather than on the argument.
	 */
	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		boolean mapPackageInfo = false;
		
		if(proxyEnv.getTargetPackageName().equals(packageName)) {
			mapPackageInfo = true;
			packageName = proxyEnv.getShellPackageName();
		}
		
		PackageInfo info = target.getPackageInfo(packageName, flags);
		
		if(mapPackageInfo) {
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
	public int getPreferredActivities(List<IntentFilter> outFilters, List<ComponentName> outActivities, String packageName) {
		return target.getPreferredActivities(outFilters, outActivities, packageName);
	}

	@Override
	public List<PackageInfo> getPreferredPackages(int flags) {
		return target.getPreferredPackages(flags);
	}

	/**
	 * Receiver, service and provider lookups share three steps: remap the component, query the
	 * target, then hand the returned object to mapComponentInfo and return that same object. A
	 * NameNotFoundException from the target propagates before the mapping step runs.
	 */
	@Override
	public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException {
		component = proxyEnv.remapComponentName(component);
		ActivityInfo toReturn = target.getReceiverInfo(component, flags);
		proxyEnv.mapComponentInfo(toReturn);
		return toReturn;
	}

	@Override
	public Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException {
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
		ServiceInfo toReturn = target.getServiceInfo(component, flags);
		proxyEnv.mapComponentInfo(toReturn);
		return toReturn;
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

	/**
	 * The intent is remapped and then the same object is passed to the target, so any change
	 * remapIntent makes to it is also visible to the caller afterwards.
	 */
	@Override
	public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
		proxyEnv.remapIntent(context, intent);
		return target.queryBroadcastReceivers(intent, flags);
	}

	@Override
	public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
		return target.queryContentProviders(processName, uid, flags);
	}

	@Override
	public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
		return target.queryInstrumentation(targetPackage, flags);
	}

	/**
	 * Unlike the other intent queries, activity queries are answered entirely by the environment;
	 * the flags are passed to it and the target is not called here.
	 */
	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		return proxyEnv.queryIntentActivities(context, intent, flags);
	}

	/**
	 * Both the caller component and the main intent are remapped, but the specifics array is
	 * passed on exactly as given.
	 */
	@Override
	public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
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

	/**
	 * Single-activity resolution remaps the intent and lets the target resolve it, whereas
	 * queryIntentActivities asks the environment instead.
	 */
	@Override
	public ResolveInfo resolveActivity(Intent intent, int flags) {
		proxyEnv.remapIntent(context, intent);
		return target.resolveActivity(intent, flags);
	}

	@Override
	public ProviderInfo resolveContentProvider(String name, int flags) {
		return target.resolveContentProvider(name, flags);
	}

	@Override
	public ResolveInfo resolveService(Intent intent, int flags) {
		proxyEnv.remapIntent(context, intent);
		return target.resolveService(intent, flags);
	}

	@Override
	public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
		target.setApplicationEnabledSetting(packageName, newState, flags);
	}

	@Override
	public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
		componentName = proxyEnv.remapComponentName(componentName);
		target.setComponentEnabledSetting(componentName, newState, flags);
	}

	/**
	 * Goes to the superclass implementation rather than the target, so archive parsing never
	 * reaches the wrapped PackageManager.
	 */
	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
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

	/**
	 * The ComponentName logo lookup only remaps the name, unlike getActivityIcon, which consults
	 * the environment in proxy mode. The intent overload below remaps the intent in place and lets
	 * the target resolve it.
	 */
	@Override
	public Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException {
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
		ProviderInfo toReturn = target.getProviderInfo(component, flags);
		proxyEnv.mapComponentInfo(toReturn);
		return toReturn;
	}

	/**
	 * Both package names go to the target unchanged; there is no target-to-shell substitution here
	 * like the one in getPackageInfo.
	 */
	@Override
	public void setInstallerPackageName(String targetPackage, String installerPackageName) {
		target.setInstallerPackageName(targetPackage, installerPackageName);
	}

}
