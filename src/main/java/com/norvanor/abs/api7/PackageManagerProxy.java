/*
 * Wraps an Android PackageManager so that queries naming a target package can be answered from a
 * shell package's data, with the InterfaceProxyEnvironment doing the translation. Most methods
 * forward unchanged to the wrapped manager. Methods dealing with activity icons, component names,
 * intents and package info first run their arguments through proxyEnv, such as remapping
 * components and intents or swapping the target package name for the shell's, and some pass
 * results back through it. The three setters fill the shared state: target must be set before any
 * forwarded call, and proxyEnv and context before any remapped one, because none of them is
 * checked for null.
 */
package com.norvanor.abs.api7;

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

/**
 * Extends IASPackageManager and delegates to a real PackageManager held in target, adjusting
 * selected calls through proxyEnv; the setters must run before use.
 */
@SuppressWarnings("rawtypes")
public class PackageManagerProxy extends IASPackageManager {

	/**
	 * Only ever handed on to proxyEnv calls, for icon lookup, intent resolution and intent
	 * remapping.
	 */
	private Context context;
	/**
	 * The wrapped manager that receives every forwarded call; only getPackageArchiveInfo goes to
	 * the superclass instead.
	 */
	private PackageManager target;
	/**
	 * Decides whether proxy mode is on and supplies every name, intent and info mapping used
	 * below.
	 */
	private InterfaceProxyEnvironment proxyEnv;

	
	
	/////////////////////////////////////////
	// Implemented methods
	public void setProxyEnv(InterfaceProxyEnvironment proxyEnv) {
		this.proxyEnv = proxyEnv;
	}


	public void setTarget(PackageManager target) {
		this.target = target;
	}


	public void setContext(Context context) {
		this.context = context;
	}

	
	/////////////////////////////////////////
	// Proxy methods
	@Override
	public void addPackageToPreferred(String packageName) {
		target.addPackageToPreferred(packageName);
	}
	@Override
	public boolean addPermission(PermissionInfo info) {
		return target.addPermission(info);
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
		target.clearPackagePreferredActivities(packageName);
	}
	@Override
	public Drawable getActivityIcon(ComponentName activityName)
			throws NameNotFoundException {
		// Outside proxy mode the real manager answers. In proxy mode the icon comes from proxyEnv,
		// and a null component or a null icon both become NameNotFoundException, so callers get
		// the same failure signal either way.
		Drawable result = null;
		if(!proxyEnv.isProxyEnv()){
			result = target.getActivityIcon(activityName);			
		} else{
			if(activityName == null){
				throw new NameNotFoundException();
			}
			result = proxyEnv.getActivityIcon(context, activityName);
			if(result == null){
				throw new NameNotFoundException();
			}
		}
		return result;
	}
	@Override
	public Drawable getActivityIcon(Intent intent)
			throws NameNotFoundException {
		Drawable result = null;
		// The proxy-mode check runs on each call, so switching proxyEnv's mode takes effect
		// immediately.
		if(!proxyEnv.isProxyEnv()){
			result = target.getActivityIcon(intent);
		} else {
			// An explicit component is delegated to the ComponentName overload, which does the
			// null check and throws for a missing icon.
			if(intent.getComponent() != null){
				result = getActivityIcon(intent.getComponent());
			} else { // We want to base this on the highest priority Intent Filter			
				// Each pair holds an activity class name (left) and an intent filter priority
				// (right); an empty list means nothing matched, reported as NameNotFoundException.
				List<Pair<String,Integer>> activityPriorities = proxyEnv.resolveTargetToComponentNames(context, intent);
				if(activityPriorities.isEmpty()){
					throw new NameNotFoundException();
				}
				String highestActName;
				int highestPri;
				// Seeds with the first entry, and only a strictly greater priority replaces it, so
				// ties keep the earliest. For example, [(A,0),(B,5),(C,5)] gives B: 5 > 0 switches
				// to B, and 5 > 5 fails for C.
				highestPri = activityPriorities.get(0).getRight();
				highestActName = activityPriorities.get(0).getLeft();
				for(Pair<String, Integer> act : activityPriorities){
					if(act.getRight() > highestPri){
						highestPri = act.getRight();
						highestActName = act.getLeft();
					}
				} 
				// This local ComponentName shadows the target field, and it is built in the target
				// package, not the shell's. Passing it picks the ComponentName overload of
				// getActivityIcon.
				ComponentName target = new ComponentName(proxyEnv.getTargetPackageName(), highestActName);
				result = getActivityIcon(target);				
			}

		}
		return result;
	}
	@Override
	public ActivityInfo getActivityInfo(ComponentName component, int flags)
			throws NameNotFoundException {
		// proxyEnv is asked first by class name alone, ignoring the component's package. Only when
		// it returns null is the remapped component queried on the real manager, and that result
		// is returned without mapComponentInfo.
		ActivityInfo toReturn = proxyEnv.getTargetActivityInfo(component.getClassName());
		if(toReturn == null){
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
		// The component is remapped before the real manager reads its enabled state, matching
		// setComponentEnabledSetting so reads and writes hit the same component.
		component = proxyEnv.remapComponentName(component);
		return target.getComponentEnabledSetting(component);
	}
	@Override
	public Drawable getDefaultActivityIcon() {
		return target.getDefaultActivityIcon();
	}
	@Override
	public Drawable getDrawable(String packageName, int resid,
			ApplicationInfo appInfo) {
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
	public InstrumentationInfo getInstrumentationInfo(ComponentName className,
			int flags) throws NameNotFoundException {
		return target.getInstrumentationInfo(className, flags);
	}
	@Override
	public String getNameForUid(int uid) {
		return target.getNameForUid(uid);
	}
	@Override
	public int[] getPackageGids(String packageName)
			throws NameNotFoundException {
		return target.getPackageGids(packageName);
	}
	@Override
	public PackageInfo getPackageInfo(String packageName, int flags)
			throws NameNotFoundException {
		// When the requested name equals the target package name, the shell package is queried and
		// the returned PackageInfo is handed to mapPackageInfo. Its return value is unused, so any
		// adjustment must be made on that object. Any other name, including null, is forwarded
		// unchanged.
		boolean mapPackageInfo = false;
		if(proxyEnv.getTargetPackageName().equals(packageName)){
			mapPackageInfo = true;
			packageName = proxyEnv.getShellPackageName();
		}
		PackageInfo info =  target.getPackageInfo(packageName, flags);
		if(mapPackageInfo){
			proxyEnv.mapPackageInfo(info);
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
		// The mapping goes both ways: the component is remapped before the lookup, and the
		// returned ActivityInfo is passed to mapComponentInfo before it reaches the caller.
		component = proxyEnv.remapComponentName(component);
		ActivityInfo info = target.getReceiverInfo(component, flags);
		proxyEnv.mapComponentInfo(info);
		return info;
	}
	@Override
	public Resources getResourcesForActivity(ComponentName activityName)
			throws NameNotFoundException {
		// Only the component is remapped; the returned Resources are passed back untouched.
		activityName = proxyEnv.remapComponentName(activityName);
		return target.getResourcesForActivity(activityName);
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
		// Same two-way mapping as getReceiverInfo, applied to a ServiceInfo.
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
	public CharSequence getText(String packageName, int resid,
			ApplicationInfo appInfo) {
		return target.getText(packageName, resid, appInfo);
	}
	@Override
	public XmlResourceParser getXml(String packageName, int resid,
			ApplicationInfo appInfo) {
		return target.getXml(packageName, resid, appInfo);
	}
	@Override
	public boolean isSafeMode() {
		return target.isSafeMode();
	}
	@Override
	public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
		// remapIntent's return value is unused, and the same Intent object the caller passed is
		// then forwarded. This pattern recurs in every intent-based query and resolve method
		// below.
		proxyEnv.remapIntent(context, intent);
		return target.queryBroadcastReceivers(intent, flags);
	}
	@Override
	public List<ProviderInfo> queryContentProviders(String processName,
			int uid, int flags) {
		return target.queryContentProviders(processName, uid, flags);
	}
	@Override
	public List<InstrumentationInfo> queryInstrumentation(String targetPackage,
			int flags) {
		return target.queryInstrumentation(targetPackage, flags);
	}
	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		// Activity queries never reach the real manager from here; proxyEnv produces the whole
		// result list, using context.
		return proxyEnv.queryIntentActivities(context, intent, flags);
	}
	@Override
	public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller,
			Intent[] specifics, Intent intent, int flags) {
		// The caller component and the main intent are remapped, but the specifics array is
		// forwarded as given.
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
		// resolveActivity and resolveService remap the intent first. In contrast,
		// resolveContentProvider passes the authority name straight through.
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
	public void setApplicationEnabledSetting(String packageName, int newState,
			int flags) {
		target.setApplicationEnabledSetting(packageName, newState, flags);
	}
	@Override
	public void setComponentEnabledSetting(ComponentName componentName,
			int newState, int flags) {
		// The component is remapped before its state is written, so the change lands on the
		// remapped component.
		componentName = proxyEnv.remapComponentName(componentName);
		target.setComponentEnabledSetting(componentName, newState, flags);
	}


	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		// Goes to the IASPackageManager implementation rather than the wrapped manager, so archive
		// parsing sees no target and no remapping.
		return super.getPackageArchiveInfo(archiveFilePath, flags);
	}

	
	@Override
	public Intent getLaunchIntentForPackage(String packageName) {
		// The package name is forwarded unmapped, unlike getPackageInfo, so a target package name
		// reaches the real manager as is.
		return target.getLaunchIntentForPackage(packageName);
	}
	@Override
	public int checkSignatures(int uid1, int uid2) {
		// This overload compares by uid and is forwarded without mapping, as is the String
		// overload above.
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
}
