/*
 * Implements PackageManager by forwarding calls to a wrapped PackageManager. Calls that name a
 * component or intent first pass it through the InterfaceProxyEnvironment, and some returned info
 * objects are rewritten by the environment before they come back. Package info for the
 * environment's target package is fetched under the shell package name and then mapped. Activity
 * icon lookups are answered by the environment when it reports proxy mode. setProxyEnv, setTarget
 * and setContext share no defaults, so all three must be called before any other method, or the
 * first dereference throws NullPointerException.
 */
package com.norvanor.abs.api14;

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
	 * Supplies proxy mode, target and shell package names, and the remapping of component names,
	 * intents and info objects; it is set only by setProxyEnv.
	 */
	private InterfaceProxyEnvironment proxyEnv;
	/**
	 * Wrapped PackageManager that receives every forwarded call, usually with remapped arguments;
	 * it is set only by setTarget.
	 */
	private PackageManager target;
	/**
	 * Passed to the environment for intent remapping, resolution and icon lookup; it stays null
	 * until setContext is called.
	 */
	private Context context;
	
	@Override
	public void setProxyEnv(InterfaceProxyEnvironment env) {
		proxyEnv = env;
	}
	@Override
	public void setTarget(PackageManager target) {
		this.target = target;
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
		
		Drawable result;
		// Outside proxy mode the target answers directly. In proxy mode a null name or a null icon
		// from the environment both become NameNotFoundException, which keeps the PackageManager
		// contract of throwing for unknown activities.
		if (!proxyEnv.isProxyEnv()) {
			result = target.getActivityIcon(activityName);
		}
		else {
			if (activityName == null) throw new NameNotFoundException();
			
			result = proxyEnv.getActivityIcon(context, activityName);
			if (result == null) throw new NameNotFoundException();
		}
		
		return result;				
	}

	@Override
	public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
		Drawable result;
		// The proxy-mode check runs again inside the ComponentName overload, so an explicit
		// component takes the same path as a direct call.
		if (!proxyEnv.isProxyEnv()) {
			result = target.getActivityIcon(intent);
		}
		else {
			
			//Check if it was an explicit component.
			if (intent.getComponent() != null) 
				return getActivityIcon(intent.getComponent());
			
			//It was just an action so we need to retrieve components.
			List<Pair<String,Integer>> componentNames = proxyEnv.resolveTargetToComponentNames(context, intent);
			
			// Throwing here keeps an unresolved intent on the NameNotFoundException path and stops
			// get(0) below from failing on an empty list.
			if (componentNames.isEmpty()) throw new NameNotFoundException();
			
			//We need to pick one to return. The one with the highest priority.			
			int matchValue = componentNames.get(0).getRight();
			String compName = componentNames.get(0).getLeft();
			// The strict greater-than keeps the earliest entry on ties: for
			// [("A",0),("B",5),("C",5)] matchValue goes 0 then 5, and compName ends as "B".
			for (Pair<String,Integer> intentInfo : componentNames) {
				if (intentInfo.getRight() > matchValue ) {
					matchValue = intentInfo.getRight();
					compName = intentInfo.getLeft();
				}
			}
			// The chosen name is paired with the environment's target package and resolved through
			// the ComponentName overload, so a missing icon still ends in NameNotFoundException.
			result = getActivityIcon(new ComponentName(proxyEnv.getTargetPackageName(), compName));
			
		}
		return result;
	}
	
	
	
	@Override
	public ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException {
		//The only entry  point one of our external activities should have been is the 
		//full class name. So we can retrieve our meta data.		
		ActivityInfo toReturn = proxyEnv.getTargetActivityInfo(component.getClassName());
		
		//This is an activity defined in our real manifest. So get the information for it.
		if (toReturn == null) {
			// The target is asked only when the environment has no info for the class, and it is
			// asked for the remapped component.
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
		// Remapping first means the enabled state returned belongs to the remapped component, not
		// to the name the caller passed.
		component = proxyEnv.remapComponentName(component);
		return target.getComponentEnabledSetting(component);
	}
	
	@Override
	public Drawable getDefaultActivityIcon() {
		return target.getDefaultActivityIcon();
	}

	@Override
	public Drawable getDrawable(String pkgName, int res, ApplicationInfo info) {
		return target.getDrawable(pkgName, res, info);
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

	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		boolean mapInfo = false;
		// The equals call is made on the environment's name, so a null packageName compares false
		// and is forwarded unchanged. A request for the target package is answered with the shell
		// package's info.
		if (proxyEnv.getTargetPackageName().equals(packageName)) {
			mapInfo = true;
			packageName = proxyEnv.getShellPackageName();
		}
		
		PackageInfo info = target.getPackageInfo(packageName, flags);
		
		// Mapping runs only after a successful lookup; if the shell package is missing, the target
		// throws NameNotFoundException before any mapping happens. The flag is needed because
		// packageName has already been overwritten by this point.
		if (mapInfo) proxyEnv.mapPackageInfo(info);
		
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
	
	
	@Override
	public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException {
		//get the component name
		component = proxyEnv.remapComponentName(component);		
		
		//Call the system implementation
		ActivityInfo info = target.getReceiverInfo(component, flags); 
		
		//Remap the information associated.
		proxyEnv.mapComponentInfo(info);
		
		//Return it.
		return info;
	}

	@Override
	public Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException {
		// Resources are loaded for the remapped component, so an activity name given under the
		// target package resolves against whatever package the environment maps it to.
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
		//get the component name		
		component = proxyEnv.remapComponentName(component);		
		
		//Get the info from the underlying manager.
		ServiceInfo info = target.getServiceInfo(component, flags);
		
		//remap information associated with it.
		proxyEnv.mapComponentInfo(info);  
		
		//Return it.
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
	
		//Shims by the runtime view this as a potential intent, make sure to call remap.
		proxyEnv.remapIntent(context, intent);
		
		//Call the underlying package manager.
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

	
	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		//We push this into the environment to resolve for us.
		return proxyEnv.queryIntentActivities(context, intent, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
		//Resolve the required remap components.
		//While caller should always be our public target only, it is possible
		//specifics could contain other entries too. So we need to remap those too.
		caller = proxyEnv.remapComponentName(caller);
		proxyEnv.remapIntent(context, intent);
		
		//TODO Remap specifics. 
		
		return target.queryIntentActivityOptions(caller, specifics, intent, flags);
	}
	
	
	
	@Override
	public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
		//Shims by the runtime view this as a potential intent, make sure to call remap.
		proxyEnv.remapIntent(context, intent);
		
		//Call the underlying package manager.		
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
		//Shims by the runtime view this as a potential intent, make sure to call remap.
		proxyEnv.remapIntent(context, intent);
		
		//Call the underlying package manager.		
		return target.resolveActivity(intent, flags);
	}
	@Override
	public ProviderInfo resolveContentProvider(String name, int flags) {
		return target.resolveContentProvider(name, flags);
	}
	@Override
	public ResolveInfo resolveService(Intent intent, int flags) {
		// This follows the same remap-then-forward pattern as resolveActivity, applied to
		// services.
		proxyEnv.remapIntent(context, intent);
		return target.resolveService(intent, flags);
	}
	

	@Override
	public void setApplicationEnabledSetting(String pkgName, int New, int flag) {
		target.setApplicationEnabledSetting(pkgName, New, flag);
	}
	@Override
	public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
		// The enabled state is written to the remapped component, matching the one
		// getComponentEnabledSetting reads, so a set followed by a get stays consistent.
		componentName = proxyEnv.remapComponentName(componentName);
		target.setComponentEnabledSetting(componentName, newState, flags);
	}
	/**
	 * @param context the context to set
	 */
	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		// This call goes to the superclass implementation rather than to target.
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
	public boolean hasSystemFeature(String name) {
		return target.hasSystemFeature(name);
	}
	@Override
	public boolean addPermissionAsync(PermissionInfo info) {
		return target.addPermissionAsync(info);
	}
	@Override
	public String[] canonicalToCurrentPackageNames(String[] pkgNames) {
		return target.canonicalToCurrentPackageNames(pkgNames);
	}
	@Override
	public String[] currentToCanonicalPackageNames(String[] pkgNames) {
		return target.currentToCanonicalPackageNames(pkgNames);
	}
	@Override
	public Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException {
		// The logo is looked up for the remapped component, the same way getResourcesForActivity
		// and getComponentEnabledSetting treat their names.
		activityName = proxyEnv.remapComponentName(activityName);
		return target.getActivityLogo(activityName);
	}
	@Override
	public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
		// The passed intent may be changed in place before the target resolves it, as in the other
		// intent methods.
		proxyEnv.remapIntent(context, intent);
		return target.getActivityLogo(intent);
	}
	@Override
	public Drawable getApplicationLogo(ApplicationInfo info) {
		return target.getApplicationLogo(info);
	}
	@Override
	public Drawable getApplicationLogo(String name) throws NameNotFoundException {
		return target.getApplicationLogo(name);
	}
	
	@Override
	public ProviderInfo getProviderInfo(ComponentName component, int flags) throws NameNotFoundException {
		//replace the component name with the shell component name.
		component = proxyEnv.remapComponentName(component);
		
		//Call the underlying real package manager.
		ProviderInfo info = target.getProviderInfo(component, flags);
		
		//Replace the insecure data with target package versions.
		proxyEnv.mapComponentInfo(info);
		
		//Return it.
		return info;
	}
	@Override
	public void setInstallerPackageName(String targetPackage, String installerPackageName) {
		target.setInstallerPackageName(targetPackage, installerPackageName);
	}
	@Override
	public void verifyPendingInstall(int id, int verificationCode) {
		target.verifyPendingInstall(id, verificationCode);
	}

}
