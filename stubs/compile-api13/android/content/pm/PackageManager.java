/*
 * Compile-time stand-in, not shipped: the abstract PackageManager of API level 13, which no served
 * SDK jar has. abs/api11-13 PackageManagerProxy compile against it, placed before the 4.0.1.2 jar.
 * It holds only what those classes implement and call.
 */
package android.content.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class PackageManager {

    /**
     * In this stub NameNotFoundException extends Exception directly; in Android it extends
     * android.util.AndroidException.
     */
    public static class NameNotFoundException extends Exception {
        public NameNotFoundException() {
        }

        public NameNotFoundException(String name) {
            super(name);
        }
    }

    public abstract void addPackageToPreferred(String packageName);
    public abstract boolean addPermission(PermissionInfo info);
    public abstract void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity);
    public abstract int checkPermission(String permName, String packageName);
    public abstract int checkSignatures(String pkg1, String pkg2);
    public abstract void clearPackagePreferredActivities(String packageName);
    public abstract Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException;
    public abstract Drawable getActivityIcon(Intent intent) throws NameNotFoundException;
    public abstract ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract List<PermissionGroupInfo> getAllPermissionGroups(int flags);
    public abstract int getApplicationEnabledSetting(String packageName);
    public abstract Drawable getApplicationIcon(ApplicationInfo info);
    public abstract Drawable getApplicationIcon(String packageName) throws NameNotFoundException;
    public abstract ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException;
    public abstract CharSequence getApplicationLabel(ApplicationInfo info);
    public abstract int getComponentEnabledSetting(ComponentName component);
    public abstract Drawable getDefaultActivityIcon();
    public abstract Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo);
    public abstract List<ApplicationInfo> getInstalledApplications(int flags);
    public abstract List<PackageInfo> getInstalledPackages(int flags);
    public abstract InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract String getNameForUid(int uid);
    public abstract int[] getPackageGids(String packageName) throws NameNotFoundException;
    public abstract PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException;
    public abstract String[] getPackagesForUid(int uid);
    public abstract PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws NameNotFoundException;
    public abstract PermissionInfo getPermissionInfo(String name, int flags) throws NameNotFoundException;
    public abstract int getPreferredActivities(List<IntentFilter> outFilters, List<ComponentName> outActivities, String packageName);
    public abstract List<PackageInfo> getPreferredPackages(int flags);
    public abstract ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException;
    public abstract Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException;
    public abstract Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException;
    public abstract ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract String[] getSystemSharedLibraryNames();
    public abstract CharSequence getText(String packageName, int resid, ApplicationInfo appInfo);
    public abstract XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo);
    public abstract boolean isSafeMode();
    public abstract List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags);
    public abstract List<ProviderInfo> queryContentProviders(String processName, int uid, int flags);
    public abstract List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags);
    public abstract List<ResolveInfo> queryIntentActivities(Intent intent, int flags);
    public abstract List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags);
    public abstract List<ResolveInfo> queryIntentServices(Intent intent, int flags);
    public abstract List<PermissionInfo> queryPermissionsByGroup(String group, int flags) throws NameNotFoundException;
    public abstract void removePackageFromPreferred(String packageName);
    public abstract void removePermission(String name);
    public abstract ResolveInfo resolveActivity(Intent intent, int flags);
    public abstract ProviderInfo resolveContentProvider(String name, int flags);
    public abstract ResolveInfo resolveService(Intent intent, int flags);
    public abstract void setApplicationEnabledSetting(String packageName, int newState, int flags);
    public abstract void setComponentEnabledSetting(ComponentName componentName, int newState, int flags);
    /**
     * This stub always returns null and ignores both arguments. Android's PackageManager parses
     * the archive at the given path and returns its PackageInfo, giving null only when the archive
     * cannot be parsed.
     */
    public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        return null;
    }
    public abstract Intent getLaunchIntentForPackage(String packageName);
    public abstract int checkSignatures(int uid1, int uid2);
    public abstract String getInstallerPackageName(String packageName);
    public abstract FeatureInfo[] getSystemAvailableFeatures();
    public abstract boolean hasSystemFeature(String featureName);
    public abstract boolean addPermissionAsync(PermissionInfo info);
    public abstract String[] canonicalToCurrentPackageNames(String[] packageNames);
    public abstract String[] currentToCanonicalPackageNames(String[] packageNames);
    public abstract Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException;
    public abstract Drawable getActivityLogo(Intent intent) throws NameNotFoundException;
    public abstract Drawable getApplicationLogo(ApplicationInfo info);
    public abstract Drawable getApplicationLogo(String packageName) throws NameNotFoundException;
    public abstract ProviderInfo getProviderInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract void setInstallerPackageName(String targetPackage, String installerPackageName);
}
