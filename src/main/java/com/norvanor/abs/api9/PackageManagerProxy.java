/*
 * Wraps a real PackageManager held in target and forwards most calls to it unchanged, while
 * sending component names, intents and one package name through an InterfaceProxyEnvironment so
 * that lookups about the target package reach the shell package that hosts it. setTarget,
 * setProxyEnv and setContext must all be called before any other method, because nearly every
 * method dereferences target or proxyEnv. Activity icons, activity info and activity queries are
 * answered by proxyEnv itself where it holds the data. Results that describe shell components go
 * through proxyEnv.mapPackageInfo or mapComponentInfo before they are returned.
 */
package com.norvanor.abs.api9;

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
	 * The real manager that every unmapped call falls through to; it stays null until setTarget,
	 * so any earlier call throws NullPointerException.
	 */
	private PackageManager target;
	/**
	 * Source of the name mapping and of the target app's own metadata; it must be set before use,
	 * like target.
	 */
	private InterfaceProxyEnvironment proxyEnv;
	/**
	 * Handed to proxyEnv for intent remapping, icon lookup and activity queries; it is never used
	 * directly here.
	 */
	private Context context;
	
	@Override
	public void setProxyEnv(InterfaceProxyEnvironment proxyEnv) {
		this.proxyEnv = proxyEnv;
		
	}

	@Override
	public void setTarget(PackageManager target) {
		this.target = target;

	}

	@Override
	public void setContext(Context context) {
		this.context = context;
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
	public void addPreferredActivity(IntentFilter filter, int match,
			ComponentName[] set, ComponentName activity) {
		target.addPreferredActivity(filter, match, set, activity);
		
	}

	@Override
	public int checkPermission(String permName, String pkgName) {
		return target.checkPermission(permName,pkgName);
	}

	@Override
	public int checkSignatures(String pkg1, String pkg2) {
		return target.checkSignatures(pkg1,pkg2);
	}

	@Override
	public void clearPackagePreferredActivities(String packageName) {
		target.clearPackagePreferredActivities(packageName);
		
	}


	
	@Override
	public Drawable getActivityIcon(ComponentName activityName)
			throws NameNotFoundException {
		// Outside proxy mode, the real manager answers and throws its own NameNotFoundException.
		if (!proxyEnv.isProxyEnv()) {
			return target.getActivityIcon(activityName);
		} else {
			// A null component is rejected here with the same checked exception the platform uses,
			// instead of being passed into proxyEnv.
			if (activityName == null) {
				throw new NameNotFoundException();
			}
			Drawable result = proxyEnv.getActivityIcon(context, activityName);
			// proxyEnv signals "no such activity" with null, which is turned into
			// NameNotFoundException to keep the PackageManager contract.
			if (result == null) {
				throw new NameNotFoundException();
			} else {
				return result;
			}
		}
		
	}

	@Override
	public Drawable getActivityIcon(Intent intent)
			throws NameNotFoundException {
		if (!proxyEnv.isProxyEnv()) {
			return target.getActivityIcon(intent);
		} else {
			// An explicit component skips resolution and goes through the ComponentName overload,
			// which supplies the null and not-found handling.
			if (intent.getComponent() != null) {
				return getActivityIcon(intent.getComponent());
			} else {
				// Pick the component with the highest match value
				List<Pair<String,Integer>> list = proxyEnv.resolveTargetToComponentNames(context, intent);
				// No resolvable component means no icon, so this mirrors the not-found case.
				if (list.isEmpty()) {
					throw new NameNotFoundException();
				} else {
					int matchValue = list.get(0).getRight();
					String compName = list.get(0).getLeft();
					// Element 0 is compared again, which changes nothing. The strict greater-than
					// keeps the earliest of equal scores: for [(A,1),(B,3),(C,3)], B is chosen.
					for (Pair<String, Integer> pair: list) {
						if (pair.getRight() > matchValue) {
							matchValue = pair.getRight();
							compName = pair.getLeft();
						}
					}
					// Only a class name comes back from resolution, so it is paired with the
					// target package name. The recursive call then takes the proxy-mode branch of
					// the ComponentName overload.
					return getActivityIcon(new ComponentName(proxyEnv.getTargetPackageName(), compName));
				}
			}
		}
	}

	@Override
	public ActivityInfo getActivityInfo(ComponentName component, int flags)
			throws NameNotFoundException {
		
		// The target's own activity metadata is looked up by class name alone, ignoring the
		// component's package; component must be non-null. Only when proxyEnv has no entry is the
		// component remapped and asked of the real manager.
		ActivityInfo toReturn = proxyEnv.getTargetActivityInfo(component.getClassName());
		if (toReturn == null) {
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
		// The enabled state is read for the remapped component, the same one
		// setComponentEnabledSetting writes, so reads and writes stay consistent.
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
	public int[] getPackageGids(String packageName) throws NameNotFoundException {
		return target.getPackageGids(packageName);
	}

	@Override
	public PackageInfo getPackageInfo(String packageName, int flags)
			throws NameNotFoundException {
		// Records whether the name was swapped, so the shell's PackageInfo can be adjusted
		// afterwards.
		boolean mapPackageInfo = false;
		// equals is called on the target name, so a null packageName simply fails the test.
		// Example: a request for the target package fetches the shell package's info, and that
		// same object is returned after mapPackageInfo has been applied to it.
		if (proxyEnv.getTargetPackageName().equals(packageName)) {
			mapPackageInfo = true;
			packageName = proxyEnv.getShellPackageName();
		}
		// Any NameNotFoundException from the real manager propagates before mapping is attempted.
		PackageInfo info = target.getPackageInfo(packageName, flags);
		if (mapPackageInfo) {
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
		// Receivers, services and providers follow the same three steps: remap the name, query the
		// real manager, then pass the result to mapComponentInfo.
		component = proxyEnv.remapComponentName(component);
		ActivityInfo info = target.getReceiverInfo(component, flags);
		proxyEnv.mapComponentInfo(info);
		return info;
	}

	@Override
	public Resources getResourcesForActivity(ComponentName activityName)
			throws NameNotFoundException {
		// Resources are loaded for the remapped activity, since the real manager only knows the
		// mapped name.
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
		// The caller's Intent object is given to remapIntent and then to the real query, so any
		// change remapIntent makes stays visible to the caller afterwards.
		proxyEnv.remapIntent(context, intent);
		return target.queryBroadcastReceivers(intent, flags);
	}

	@Override
	public List<ProviderInfo> queryContentProviders(String processName,
			int uid, int flags) {
		return target.queryContentProviders(processName, uid, flags);
	}

	@Override
	public List<InstrumentationInfo> queryInstrumentation(
			String targetPackage, int flags) {
		return target.queryInstrumentation(targetPackage, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		// Activity queries are answered entirely by proxyEnv and never reach target, whatever
		// isProxyEnv reports.
		return proxyEnv.queryIntentActivities(context, intent, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentActivityOptions(
			ComponentName caller, Intent[] specifics, Intent intent,
			int flags) {
		// The caller and the main intent are remapped; the specifics array is forwarded as given.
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
	public List<PermissionInfo> queryPermissionsByGroup(String group,  int flags) throws NameNotFoundException {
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
		// resolveActivity remaps the intent, while queryIntentActivities goes to proxyEnv, so the
		// two can resolve differently.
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
	public void setApplicationEnabledSetting(String packageName,
			int newState, int flags) {
		target.setApplicationEnabledSetting(packageName, newState, flags);
		
	}

	@Override
	public void setComponentEnabledSetting(ComponentName componentName,
			int newState, int flags) {
		// The enabled state is written for the remapped component so that it matches what
		// getComponentEnabledSetting reads.
		componentName = proxyEnv.remapComponentName(componentName);
		target.setComponentEnabledSetting(componentName, newState, flags);
		
	}

	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		// Archive parsing uses the superclass implementation, not target, so this call does not
		// depend on setTarget.
		return super.getPackageArchiveInfo(archiveFilePath, flags);
	}

	@Override
	public Intent getLaunchIntentForPackage(String packageName) {
		// The package name is forwarded unmapped, unlike in getPackageInfo.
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
	public Drawable getActivityLogo(ComponentName activityName)
			throws NameNotFoundException {
		// Logos are always looked up through the remapped name on the real manager, with no
		// isProxyEnv branch as getActivityIcon has.
		activityName = proxyEnv.remapComponentName(activityName);
		return target.getActivityLogo(activityName);
	}

	@Override
	public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
		// As with the query methods, remapIntent receives the caller's own Intent before the real
		// lookup.
		proxyEnv.remapIntent(context, intent);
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
		// Same remap, query and map sequence as getReceiverInfo, so provider info describing the
		// shell is adjusted before it is returned.
		component = proxyEnv.remapComponentName(component);
		ProviderInfo info = target.getProviderInfo(component, flags);
		proxyEnv.mapComponentInfo(info);
		return info;
	}



}
