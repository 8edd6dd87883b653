/*
 * Presents a PackageManager whose answers are routed between a hosted "target" package and the
 * "shell" package that actually exists. Most methods forward to the wrapped PackageManager
 * unchanged. Methods that take a ComponentName, an Intent or the target's package name first
 * translate it through the proxy environment, and for package, receiver, service and provider info
 * the result is mapped back. Activity icons and intent-activity queries can be answered by the
 * proxy environment itself. setProxyEnv, setTarget and setContext must be called before use,
 * because the methods dereference these fields without null checks.
 */
package com.norvanor.abs.api16;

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

import java.util.Iterator;
import java.util.List;

/**
 * A Proxy of the particular method calls to the PackageManager.
 */
public class PackageManagerProxy extends IASPackageManager {
	/**
	 * Handed to the proxy environment for icon lookup, intent resolution and intent remapping;
	 * never used directly here.
	 */
	private Context context;
	/**
	 * The wrapped PackageManager that forwarded and remapped calls go to.
	 */
	private PackageManager target;
	/**
	 * Decides whether proxying is active, translates names between target and shell, and supplies
	 * target-side data; most non-trivial methods below call it.
	 */
	private InterfaceProxyEnvironment proxyEnv;
	
	/**
	 * Must be set before any method that uses proxyEnv, or that method throws
	 * NullPointerException.
	 */
	@Override
	public void setProxyEnv( InterfaceProxyEnvironment proxyEnv ) {
		this.proxyEnv = proxyEnv;
	}
	
	@Override
	public void setTarget( PackageManager target ) {
		this.target = target;
	}
	
	@Override
	public void setContext( Context context ) {
		this.context = context;
	}

	/**
	 * Forwarded with the package name as given; unlike getPackageInfo, no target-to-shell
	 * translation happens here.
	 */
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

	/**
	 * Outside a proxy environment the target PackageManager answers. Inside one, a null name or a
	 * null drawable from the proxy both become NameNotFoundException, so callers see the same
	 * failure as with a real PackageManager.
	 */
	@Override
	public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
		Drawable result;
		if( !proxyEnv.isProxyEnv() ) 
			result = target.getActivityIcon(activityName);
		else {
			
			if ( activityName == null ) {
				throw new NameNotFoundException();
			} else {
				
				// Pass it off to the proxy
				result = proxyEnv.getActivityIcon(context, activityName);
			
				if( result == null ) {
					throw new NameNotFoundException();
				}
			}
		}
		
		return result;
	}

	/**
	 * An explicit component skips resolution and goes to the ComponentName overload. Otherwise the
	 * proxy resolves the intent to (class name, score) pairs, the highest score wins, and the icon
	 * is looked up for that class in the target package.
	 */
	@Override
	public Drawable getActivityIcon( Intent intent ) throws NameNotFoundException {
		Drawable toReturn;
		
		if( !proxyEnv.isProxyEnv() )
			toReturn = target.getActivityIcon(intent);
		else {
		
			if( intent.getComponent() != null ) return getActivityIcon( intent.getComponent() );
			else {
				// In proxy mode the target PackageManager is never asked to resolve the intent; an
				// empty result means no activity matches.
				List<Pair<String,Integer>> resolvedComponents = proxyEnv.resolveTargetToComponentNames( context, intent );
				if( resolvedComponents.isEmpty() ) {
					throw new NameNotFoundException();
				} else {
					// Seeded with the first pair; the loop visits that pair again, but the strict
					// comparison leaves it unchanged.
					int highestIndex = 0;
					int benchmarkScore = resolvedComponents.get(highestIndex).getRight();
					String bestCandidate = resolvedComponents.get(highestIndex).getLeft();
					
					Iterator<Pair<String,Integer>> itr = resolvedComponents.iterator();
					while( itr.hasNext() ) {
						Pair<String,Integer> curr = itr.next();
						
						// It is possible for multiple components in the same package
						// to support the same Intent with the same score, at which point
						// we would have to figure out which one will win.  Faking the
						// same execution logic is pure craziness.  Hence we will just give
						// it to the first one which is push it into bestCandidate
						if( curr.getRight() > benchmarkScore ) {
							benchmarkScore = curr.getRight();
							bestCandidate = curr.getLeft();
						}
					}
					
					// Resolved pairs carry only class names, so they are joined with the target
					// package name, not the shell's; the recursive call then does the null and
					// proxy checks.
					String pkgName = proxyEnv.getTargetPackageName();
					ComponentName fullyQualifiedName = new ComponentName( pkgName, bestCandidate );
					toReturn = getActivityIcon( fullyQualifiedName );
				}
			}
		}
		
		return toReturn;
	}

	/**
	 * The proxy's own ActivityInfo for the class name is tried first, whether or not isProxyEnv is
	 * true. Only when that is null is the component remapped and the target asked, so
	 * NameNotFoundException can come only from that fallback.
	 */
	@Override
	public ActivityInfo getActivityInfo(ComponentName component, int flags)	throws NameNotFoundException {
		ActivityInfo toReturn;
		
		String className = component.getClassName();
		toReturn = proxyEnv.getTargetActivityInfo( className );
		
		if( toReturn == null ) {
			ComponentName shellEquivalentName = proxyEnv.remapComponentName(component);
			toReturn = target.getActivityInfo(shellEquivalentName, flags);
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

	/**
	 * The enabled state is read for the remapped component, not for the name the caller passed.
	 */
	@Override
	public int getComponentEnabledSetting(ComponentName component) {
		ComponentName shellEquivalentName = proxyEnv.remapComponentName(component);
		return target.getComponentEnabledSetting(shellEquivalentName);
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

	/**
	 * A request for the target's package name is sent to the target PackageManager as the shell
	 * package name, and the returned PackageInfo is passed to mapPackageInfo. Any other name,
	 * including null (equals returns false), goes through unchanged and unmapped.
	 */
	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		boolean mapPackageInfo = false;
		if( proxyEnv.getTargetPackageName().equals(packageName) ) {
			mapPackageInfo = true;
			packageName = proxyEnv.getShellPackageName();
		}
		
		PackageInfo info = target.getPackageInfo(packageName, flags);
		if( mapPackageInfo ) proxyEnv.mapPackageInfo(info);
		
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
	public PermissionInfo getPermissionInfo(String name, int flags)	throws NameNotFoundException {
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
	 * Translated both ways: the component is remapped before the query and the returned
	 * ActivityInfo is passed to mapComponentInfo before it reaches the caller. getServiceInfo and
	 * getProviderInfo follow the same pattern.
	 */
	@Override
	public ActivityInfo getReceiverInfo(ComponentName component, int flags)	throws NameNotFoundException {
		ComponentName shellEquivalentName = proxyEnv.remapComponentName(component);
		ActivityInfo info = target.getReceiverInfo(shellEquivalentName,	flags);
		proxyEnv.mapComponentInfo(info);
		
		return info;
	}

	/**
	 * Resources are loaded for the remapped activity; the ApplicationInfo and package-name
	 * overloads below forward unchanged.
	 */
	@Override
	public Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException {
		ComponentName shellEquivalentName = proxyEnv.remapComponentName(activityName);
		return target.getResourcesForActivity(shellEquivalentName);
	}

	@Override
	public Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
		return target.getResourcesForApplication(app);
	}

	@Override
	public Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
		return target.getResourcesForApplication(appPackageName);
	}

	/**
	 * Same in-and-out translation as getReceiverInfo, applied to a ServiceInfo.
	 */
	@Override
	public ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException {
		ComponentName shellEquivalentName = proxyEnv.remapComponentName(component);
		ServiceInfo info = target.getServiceInfo(shellEquivalentName, flags);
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

	/**
	 * remapIntent runs on the caller's Intent object, which is then handed to the target. Any
	 * change remapIntent makes therefore affects this query and stays on the caller's intent
	 * afterwards. The same holds for the other intent-taking methods below.
	 */
	@Override
	public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
		proxyEnv.remapIntent(context, intent);
		return target.queryBroadcastReceivers(intent, flags);
	}

	@Override
	public List<ProviderInfo> queryContentProviders(String processName,	int uid, int flags) {
		return target.queryContentProviders(processName, uid, flags);
	}

	@Override
	public List<InstrumentationInfo> queryInstrumentation(String targetPackage,	int flags) {
		return target.queryInstrumentation(targetPackage, flags);
	}

	/**
	 * Answered entirely by the proxy environment; the target PackageManager is not consulted.
	 */
	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		return this.proxyEnv.queryIntentActivities(context, intent, flags);
	}

	/**
	 * Both the caller component and the main intent are remapped; the specifics array is passed
	 * through untouched.
	 */
	@Override
	public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
		ComponentName shellEquivalentName = proxyEnv.remapComponentName(caller);
		proxyEnv.remapIntent(context, intent);
		
		return target.queryIntentActivityOptions(shellEquivalentName, specifics, intent, flags);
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
	 * Resolution happens in the target PackageManager after remapping, unlike
	 * queryIntentActivities, which the proxy answers itself.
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

	/**
	 * The state change is applied to the remapped component, so reads through
	 * getComponentEnabledSetting, which remaps the same way, see it.
	 */
	@Override
	public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
		ComponentName shellEquivalentName = proxyEnv.remapComponentName( componentName );
		target.setComponentEnabledSetting(shellEquivalentName, newState, flags);
	}
	
	/**
	 * Handled by the superclass rather than the target; the archive path is not remapped.
	 */
	@Override
	public PackageInfo getPackageArchiveInfo( String archiveFilePath, int flags ) {
		return super.getPackageArchiveInfo(archiveFilePath, flags);
	}

	/**
	 * Forwarded with the name unchanged; the target's package name is not swapped for the shell's
	 * here, as it is in getPackageInfo.
	 */
	@Override
	public Intent getLaunchIntentForPackage(String targetPackageName) {
		return target.getLaunchIntentForPackage(targetPackageName);
	}

	@Override
	public int checkSignatures(int uid1, int uid2) {
		return target.checkSignatures(uid1, uid2);
	}

	@Override
	public String getInstallerPackageName(String packageName) {
		return target.getInstallerPackageName( packageName );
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

	/**
	 * Unlike getActivityIcon, there is no proxy-only branch: the component is remapped and the
	 * target always answers.
	 */
	@Override
	public Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException {
		ComponentName remappedName = proxyEnv.remapComponentName(activityName);
		return target.getActivityLogo(remappedName);
	}

	/**
	 * The intent is remapped in place, and the logo then comes from the target PackageManager.
	 */
	@Override
	public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
		proxyEnv.remapIntent( this.context, intent );
		return target.getActivityLogo(intent);
	}

	@Override
	public Drawable getApplicationLogo(ApplicationInfo info) {
		return target.getApplicationLogo(info);
	}

	@Override
	public Drawable getApplicationLogo( String packageName ) throws NameNotFoundException {
		return target.getApplicationLogo( packageName );
	}

	/**
	 * Same in-and-out translation as getReceiverInfo, applied to a ProviderInfo.
	 */
	@Override
	public ProviderInfo getProviderInfo( ComponentName component, int flags ) throws NameNotFoundException {
		ComponentName remappedName = proxyEnv.remapComponentName(component);
		ProviderInfo info = target.getProviderInfo(remappedName, flags);
		proxyEnv.mapComponentInfo(info);
		
		return info;
	}

	@Override
	public void setInstallerPackageName( String targetPackage, String installerPackageName ) {
		target.setInstallerPackageName( targetPackage, installerPackageName);
	}

	@Override
	public void verifyPendingInstall(int id, int verificationCode) {
		target.verifyPendingInstall(id, verificationCode);
	}
}
