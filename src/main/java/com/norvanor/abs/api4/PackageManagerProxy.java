/*
 * Wraps a real PackageManager and answers package queries for a hosted app, using an
 * InterfaceProxyEnvironment to translate between that app's names and the shell package it runs
 * in. The caller must call setTarget, setContext and setProxyEnv before any query, because most
 * methods dereference target, and the remapping methods also use proxyEnv and context. Calls that
 * name components or carry intents are remapped through proxyEnv before they reach target. Some
 * results are then mapped back: receiver and service info, and PackageInfo when the shell package
 * was substituted. Calls that involve no component or intent are forwarded to target unchanged.
 */
package com.norvanor.abs.api4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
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
 *
 * An implementation of the abstract base class IASPackageManager for API level 
 * 4-style PackageManager
 *
 */
public class PackageManagerProxy extends IASPackageManager {
    /**
     * Receives every forwarded call; remapped names and intents are what it actually sees.
     */
    private PackageManager target;
    /**
     * Passed to proxyEnv for icon lookup, intent remapping and activity resolution.
     */
    private Context context;
    /**
     * Decides whether proxying is active and performs all name, intent and info translation.
     */
    private InterfaceProxyEnvironment proxyEnv;

    public PackageManagerProxy() {
    }

    
    @Override
    public void setProxyEnv(InterfaceProxyEnvironment proxyEnv) {
        this.proxyEnv = proxyEnv;
    }

    public void setTarget(PackageManager target) {
        this.target = target;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addPackageToPreferred(String packageName) {
        target.addPackageToPreferred(packageName);
    }

    public boolean addPermission(PermissionInfo info) {
        return target.addPermission(info);
    }

    public void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set,
            ComponentName activity) {
        target.addPreferredActivity(filter, match, set, activity);
    }

    public int checkPermission(String permName, String pkgName) {
        return target.checkPermission(permName, pkgName);
    }

    public int checkSignatures(String pkg1, String pkg2) {
        return target.checkSignatures(pkg1, pkg2);
    }

    public void clearPackagePreferredActivities(String packageName) {
        target.clearPackagePreferredActivities(packageName);
    }

    @Override
    public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
        Drawable icon = null;

        // Outside a proxy environment the target's own lookup and its exception behaviour apply
        // unchanged.
        if(! proxyEnv.isProxyEnv()) {
            icon = target.getActivityIcon(activityName);
        }
        else {
            // In a proxy environment, a null name and a missing icon both surface as
            // NameNotFoundException, so callers never receive null from this branch.
            if(activityName == null) {
                throw new NameNotFoundException();
            }

            icon = proxyEnv.getActivityIcon(context, activityName);
            if(icon == null) {
                throw new NameNotFoundException();
            }
        }

        return icon;
    }

    /**
     * Returns the icon of the activity that best matches the intent.
     * @return Found icon
     * @throws NameNotFoundException 
     */
    @Override
    public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
        Drawable icon = null;
        // Three cases, in order: no proxying, an explicit component, or an implicit intent that
        // must be resolved against the hosted app's activities.
        if(! proxyEnv.isProxyEnv()) {
            icon =  target.getActivityIcon(intent);
        }
        else if(intent.getComponent() != null) {
            // Reuses the ComponentName overload, so the same null and missing-icon checks apply.
            icon = getActivityIcon(intent.getComponent());
        }
        else {
            //get all the icons for the mapped activities, and return the highest matching one.
            List<Pair<String, Integer>> matches = proxyEnv.resolveTargetToComponentNames(context, intent);
            // No candidate activity means there is no icon to pick, matching the framework's
            // not-found contract.
            if(matches.isEmpty()) {
                throw new NameNotFoundException();
            }
            // Seeds the best match from the first entry and replaces it only on a strictly higher
            // score, so ties keep the earlier entry. For example, with scores (A,2), (B,5), (C,5)
            // the loop picks B.
            int matchValue = matches.get(0).getRight();
            String compName = matches.get(0).getLeft();
            for(Pair<String, Integer> potential : matches) {
                if(potential.getRight() > matchValue) {
                    matchValue = potential.getRight();
                    compName = potential.getLeft();
                }
            }
            // Builds the component from the hosted app's package name and the winning class name.
            // It then goes back through the ComponentName overload, which in this branch asks
            // proxyEnv rather than target.
            icon = getActivityIcon(new ComponentName(proxyEnv.getTargetPackageName(), compName));
        }
        return icon;
    }

    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags)
            throws NameNotFoundException {
        // Looks the class name up in proxyEnv first, whether or not isProxyEnv is set; target is
        // only consulted when proxyEnv has no entry.
        ActivityInfo toReturn = proxyEnv.getTargetActivityInfo(component.getClassName());

        if(toReturn == null) {
            //Didn't get a matching Activity for the requested Activity. 
            //Ask the target with the remapped component instead.

            ComponentName compName = proxyEnv.remapComponentName(component);
            // The fallback result comes from target under the remapped name and is returned
            // without mapComponentInfo, unlike receiver and service info.
            toReturn = target.getActivityInfo(compName, flags);
        }

        return toReturn;
    }

    public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        return target.getAllPermissionGroups(flags);
    }

    public int getApplicationEnabledSetting(String packageName) {
        return target.getApplicationEnabledSetting(packageName);
    }

    public Drawable getApplicationIcon(ApplicationInfo info) {
        return target.getApplicationIcon(info);
    }

    public Drawable getApplicationIcon(String packageName) throws NameNotFoundException {
        return target.getApplicationIcon(packageName);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws NameNotFoundException {
        return target.getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(ApplicationInfo info) {
        return target.getApplicationLabel(info);
    }

    public int getComponentEnabledSetting(ComponentName component) {
        //Map the ComponentName before querying the target.
        ComponentName compName = proxyEnv.remapComponentName(component);
        return target.getComponentEnabledSetting(compName);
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

    public InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags)
            throws NameNotFoundException {
        return target.getInstrumentationInfo(component, flags);
    }

    public String getNameForUid(int uid) {
        return target.getNameForUid(uid);
    }

    public int[] getPackageGids(String packageName) throws NameNotFoundException {
        return target.getPackageGids(packageName);
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        PackageInfo toReturn;
        boolean shellInfo = false;

        // A request for the hosted app's package is redirected to the shell package, since only
        // the shell is really installed. Any other package name goes to target untouched.
        if(proxyEnv.getTargetPackageName().equals(packageName)) {
            packageName = proxyEnv.getShellPackageName();
            shellInfo = true;
        }

        toReturn = target.getPackageInfo(packageName, flags);

        if(shellInfo) {
            // Only the substituted shell PackageInfo is passed through mapPackageInfo; results for
            // other packages are returned as target produced them.
            proxyEnv.mapPackageInfo(toReturn);
        }

        return toReturn;
    }

    public String[] getPackagesForUid(int uid) {
        return target.getPackagesForUid(uid);
    }

    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags)
            throws NameNotFoundException {
        return target.getPermissionGroupInfo(name, flags);
    }

    public PermissionInfo getPermissionInfo(String name, int flags) throws NameNotFoundException {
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
        // Remaps the name before the query, and passes the returned info to mapComponentInfo
        // before handing it back.
        ComponentName compName = proxyEnv.remapComponentName(component);

        ActivityInfo info = target.getReceiverInfo(compName, flags);
        proxyEnv.mapComponentInfo(info);
        return info;
    }

    @Override
    public Resources getResourcesForActivity(ComponentName activityName)
            throws NameNotFoundException {
        ComponentName compName = proxyEnv.remapComponentName(activityName);
        return target.getResourcesForActivity(compName);
    }

    
    public Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
        return target.getResourcesForApplication(app);
    }

    
    public Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
        return target.getResourcesForApplication(appPackageName);
    }

    
    public ServiceInfo getServiceInfo(ComponentName component, int flags)
            throws NameNotFoundException {

        ComponentName compName = proxyEnv.remapComponentName(component);

        // Same remap-then-map sequence as getReceiverInfo, applied to services.
        ServiceInfo info = target.getServiceInfo(compName, flags);
        proxyEnv.mapComponentInfo(info);
        return info;
    }

    
    public String[] getSystemSharedLibraryNames() {
        return target.getSystemSharedLibraryNames();
    }

    
    public CharSequence getText(String packageName, int resid, ApplicationInfo appInfo) {
        return target.getText(packageName, resid, appInfo);
    }

    
    public XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo) {
        return target.getXml(packageName, resid, appInfo);
    }

    
    public boolean isSafeMode() {
        return target.isSafeMode();
    }

    
    public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
        // Any value remapIntent returns is not used; the same intent object the caller passed is
        // then handed to target.
        proxyEnv.remapIntent(context, intent);

        return target.queryBroadcastReceivers(intent, flags);
    }

    
    public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        // No remapping for provider queries, process names or uids.
        return target.queryContentProviders(processName, uid, flags);
    }

    
    public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        return target.queryInstrumentation(targetPackage, flags);
    }

    
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        // Resolution is delegated entirely to proxyEnv, which receives the context; target is not
        // called directly here.
        return proxyEnv.queryIntentActivities(context, intent, flags);
    }

    
    public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics,
            Intent intent, int flags) {
        // Only the caller component and the main intent are remapped; the specifics array reaches
        // target as given.
        ComponentName compName = proxyEnv.remapComponentName(caller);
        proxyEnv.remapIntent(context, intent);
        return target.queryIntentActivityOptions(compName, specifics, intent, flags);
    }

    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        // Same pattern as queryBroadcastReceivers: remapIntent is called on the caller's intent,
        // then that intent is queried on target.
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
        // Remaps the intent before resolving, so the ResolveInfo that comes back is target's
        // answer for the remapped intent.
        proxyEnv.remapIntent(context, intent);
        return target.resolveActivity(intent, flags);
    }

    @Override
    public ProviderInfo resolveContentProvider(String name, int flags) {
        return target.resolveContentProvider(name, flags);
    }

    @Override
    public ResolveInfo resolveService(Intent intent, int flags) {
        // Same remap-then-resolve sequence as resolveActivity, applied to services.
        proxyEnv.remapIntent(context, intent);
        return target.resolveService(intent, flags);
    }

    @Override
    public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
        target.setApplicationEnabledSetting(packageName, newState, flags);
    }

    @Override
    public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
        // Enabled-state changes are written under the remapped name, the same one
        // getComponentEnabledSetting reads.
        ComponentName compName = proxyEnv.remapComponentName(componentName);
        target.setComponentEnabledSetting(compName, newState, flags);
    }

    @Override
    public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Goes to the superclass implementation rather than target.
        return super.getPackageArchiveInfo(archiveFilePath, flags);
    }

	@Override
	public Intent getLaunchIntentForPackage(String packageName) {
		// The package name is passed straight to target, unlike getPackageInfo, which swaps in the
		// shell package.
		return target.getLaunchIntentForPackage(packageName);
	}

}
