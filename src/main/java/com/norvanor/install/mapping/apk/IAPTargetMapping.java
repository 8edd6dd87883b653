/*
 * Maps the components of a target app onto the proxy components that a shell app declares in its
 * manifest, and keeps that mapping so it can be stored, restored and queried at runtime. The main
 * constructor runs mapTarget, which first checks that the shell declares every permission the
 * target requests. It then gives each target activity, service and provider a free shell slot of
 * the same proxy type, and records receivers under generated proxy class names. Matching fills
 * paired lookup maps, records one enable or disable command per bound slot, and turns any recorded
 * problem into a failed mapping. serialize and serializeIntentFilters write the state as JSON;
 * deserialize rebuilds it through the field-by-field constructor, and persist and getTargetMapping
 * move it through a content provider. Name and authority lookups return null until a
 * ShellManifestInfo is attached, either by attachShellManifestInfo or by deserialize.
 */
package com.norvanor.install.mapping.apk;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norvanor.ProxyClassEnums;
import com.norvanor.abs.RuntimeConfiguration;
import com.norvanor.install.commands.DisableComponentCommand;
import com.norvanor.install.commands.EnableComponentCommand;
import com.norvanor.install.commands.InstallCommand;
import com.norvanor.install.commands.InstallCommandEnum;
import com.norvanor.install.mapping.MappingFailureReasons;
import com.norvanor.install.mapping.TargetFiles;
import com.norvanor.install.mapping.TargetMapping;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.Constants;
import com.norvanor.util.Pair;
import com.norvanor.util.ParserEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Representation of a mapping from the Shell to the Target app.
 */
public class IAPTargetMapping implements TargetMapping {

	/**
	 * This list can get populated by the constructor.
	 */
	private ArrayList<String> matchProblems = new ArrayList<String>();
	/**
	 * One EnableComponentCommand or DisableComponentCommand per shell slot bound to an activity,
	 * service or provider, in matching order: activities first, then services, then providers.
	 * Receivers add no command.
	 */
	private ArrayList<InstallCommand> activateCommands = new ArrayList<InstallCommand>();

	/**
	 * Keyed by the target class name read from each component's COMPONENT_META_DATA_NAME
	 * meta-data. Holds activities, services, providers and receivers alike; configureIntent,
	 * getParentActivityIntent, the runtimeConfiguration methods and serialize all read from it.
	 */
	private HashMap<String, ComponentInfo> componentInfoToComponents = new HashMap<String, ComponentInfo>();
	/**
	 * Intent filters of activities, services and providers, keyed by target class name. Receiver
	 * filters are not kept here; they are keyed by proxy class name in
	 * receiverProxyToIntentFilters.
	 */
	private HashMap<String, ArrayList<IntentFilter>> intentFiltersToComponents = new HashMap<String, ArrayList<IntentFilter>>();
	/**
	 * Receiver intent filters keyed by the proxy class name chosen in extractReceivers; the keys
	 * match those of receiverProxyToTargetMap.
	 */
	private HashMap<String, ArrayList<IntentFilter>> receiverProxyToIntentFilters = new HashMap<String, ArrayList<IntentFilter>>();
	/**
	 * Proxy receiver class name to target receiver class name. getShellComponentName searches it
	 * by value, and getTargetComponentName reads it by key.
	 */
	private HashMap<String, String> receiverProxyToTargetMap = new HashMap<String, String>();

	/**
	 * Shell slot index to target class name. targetToShellIndexMapping below is its inverse, and
	 * every code path that writes one of the two also writes the other. ShellManifestInfo turns an
	 * index into a shell component name.
	 */
	private HashMap<Integer, String> shellIndexToTargetMapping = new HashMap<Integer, String>();
	/**
	 * Inverse of shellIndexToTargetMapping. Its key set is what getTargetComponentNames exposes,
	 * so receivers are not part of it.
	 */
	private HashMap<String, Integer> targetToShellIndexMapping = new HashMap<String, Integer>();

	/**
	 * Shell authority index to target authority, paired with its inverse on the next line. Entries
	 * are only added by matchProviders or by the field-by-field constructor.
	 */
	private HashMap<Integer, String> shellAuthIndexToTargetAuthMapping = new HashMap<Integer, String>();
	private HashMap<String, Integer> targetAuthToShellAuthIndexMapping = new HashMap<String, Integer>();

	/**
	 * Final fields are null in both failure constructors. The full constructor receives them as
	 * arguments, and the mapping constructor reads them from the contexts.
	 */
	private final TargetFiles targetFiles;
	private final String targetPackageName;
	private final String shellPackageName;
	/**
	 * Stays null until mapTarget gets past the permission check, or until the field-by-field
	 * constructor supplies a value.
	 */
	private String targetApplicationClassname = null;
	/**
	 * Set directly on duplicate class names and exhausted slot lists, and set again by the mapping
	 * constructor whenever matchProblems is non-empty after mapTarget.
	 */
	private boolean mappingFailed = false;
	private MappingFailureReasons failureReason = null;
	/**
	 * Null until a status is attached, set or deserialized. While it is null, isActive returns
	 * false.
	 */
	private ShellManifestInfo.ActivationStatus status;
	private ShellManifestInfo shellManifestInfo;
	/**
	 * Set by mapTarget only after the permission check passes. The runtime configuration methods
	 * and serialize read it without a null check.
	 */
	private PackageParser.ApplicationInfo targetApplicationInfo;

	/**
	 * Builds the mapping from a live shell template and target. context is not checked, but its
	 * package name is read, so it must be non-null. After mapTarget returns, any recorded problem
	 * marks the mapping failed with TARGET_INCOMPATIBLE_WITH_SHELL. This also covers problems
	 * whose branch did not set mappingFailed itself, such as a missing proxy type or an unknown
	 * named placeholder.
	 */
	public IAPTargetMapping(Context context, ShellManifestTemplate template, TargetContext targetContext, boolean ignorePermissionMissmatch) {
		if (template == null || targetContext == null) {
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}

		// These are read before mapping, so the package names and target files are present even
		// when mapping fails.
		this.targetFiles = targetContext.getTargetFiles();
		this.targetPackageName = targetContext.getPackageName();
		this.shellPackageName = context.getPackageName();
		mapTarget(context, template, targetContext, ignorePermissionMissmatch);
		if (!this.matchProblems.isEmpty()) {
			this.mappingFailed = true;
			this.failureReason = MappingFailureReasons.TARGET_INCOMPATIBLE_WITH_SHELL;
		}
	}

	/**
	 * Failure-only instance holding a single problem text. parseFailureReason is stored as given,
	 * even when it is null. The component maps stay empty, and both package names and targetFiles
	 * are null.
	 */
	public IAPTargetMapping(String parseFailureReason, MappingFailureReasons failureReason) {
		if (failureReason == null) {
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		// The one reason is wrapped in a list so the message matches the list-based failure
		// constructor.
		ArrayList<String> errors = new ArrayList<String>();
		errors.add(parseFailureReason);

		this.failureReason = failureReason;
		this.mappingFailed = true;
		this.matchProblems.addAll(errors);

		this.targetPackageName = null;
		this.targetFiles = null;
		this.shellPackageName = null;
	}

	/**
	 * Restores a mapping from already parsed pieces; deserialize is its caller. Each map argument
	 * is copied entry by entry into this instance's own maps, and the inverse index and authority
	 * maps are rebuilt here. intentFiltersToComponents is left out of the null check but is
	 * dereferenced below, so it must be non-null as well. shellInfo, status, targetFiles and
	 * shellPackageName may be null.
	 */
	public IAPTargetMapping(String shellPackageName, TargetFiles targetFiles, String targetPackageName,
			String targetApplicationClassname,
			HashMap<Integer, String> shellIndexToTargetMapping,
			HashMap<Integer, String> shellAuthIndexToTargetAuthMapping,
			PackageParser.ApplicationInfo targetApplicationInfo,
			HashMap<String, ComponentInfo> componentInfoToComponents,
			HashMap<String, ArrayList<IntentFilter>> intentFiltersToComponents,
			HashMap<String, Pair<String, ArrayList<IntentFilter>>> receiverMappings,
			ArrayList<InstallCommand> installCommands,
			ShellManifestInfo shellInfo,
			ShellManifestInfo.ActivationStatus status) {
		if (targetPackageName == null || shellIndexToTargetMapping == null || installCommands == null
				|| componentInfoToComponents == null || targetApplicationInfo == null
				|| shellAuthIndexToTargetAuthMapping == null || receiverMappings == null) {
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}

		this.targetFiles = targetFiles;
		this.targetApplicationClassname = targetApplicationClassname;
		this.targetPackageName = targetPackageName;
		this.shellPackageName = shellPackageName;
		this.status = status;
		if (!installCommands.isEmpty()) {
			this.activateCommands.addAll(installCommands);
		}
		this.targetApplicationInfo = targetApplicationInfo;

		if (!shellIndexToTargetMapping.isEmpty()) {
			// When two indices carry the same target name, the inverse map keeps whichever entry
			// the HashMap iteration reaches last.
			for (Integer key : shellIndexToTargetMapping.keySet()) {
				this.shellIndexToTargetMapping.put(key, shellIndexToTargetMapping.get(key));
				this.targetToShellIndexMapping.put(shellIndexToTargetMapping.get(key), key);
			}
		}
		if (!shellAuthIndexToTargetAuthMapping.isEmpty()) {
			for (Integer key : shellAuthIndexToTargetAuthMapping.keySet()) {
				this.shellAuthIndexToTargetAuthMapping.put(key, shellAuthIndexToTargetAuthMapping.get(key));
				this.targetAuthToShellAuthIndexMapping.put(shellAuthIndexToTargetAuthMapping.get(key), key);
			}
		}
		if (!componentInfoToComponents.isEmpty()) {
			for (String key : componentInfoToComponents.keySet()) {
				this.componentInfoToComponents.put(key, componentInfoToComponents.get(key));
			}
		}
		if (!intentFiltersToComponents.isEmpty()) {
			for (String key : intentFiltersToComponents.keySet()) {
				// Each filter list is copied into a new ArrayList, so later changes to the
				// caller's lists do not change this mapping. The IntentFilter objects themselves
				// are shared.
				this.intentFiltersToComponents.put(key, new ArrayList<IntentFilter>(intentFiltersToComponents.get(key)));
			}
		}
		// In each pair the left value is the target receiver class name and the right value is its
		// filter list. Both are split back into the two receiver maps.
		for (String proxyName : receiverMappings.keySet()) {
			String targetName = receiverMappings.get(proxyName).getLeft();
			ArrayList<IntentFilter> intentFilters = receiverMappings.get(proxyName).getRight();

			this.receiverProxyToTargetMap.put(proxyName, targetName);
			this.receiverProxyToIntentFilters.put(proxyName, new ArrayList<IntentFilter>(intentFilters));
		}
		this.shellManifestInfo = shellInfo;
	}

	/**
	 * List-based failure instance built by deserialize. parseFailureReason must be non-null
	 * because addAll dereferences it. serialize later calls failureReason.getId(), so a null
	 * reason only fails at that point.
	 */
	public IAPTargetMapping(ArrayList<String> parseFailureReason, MappingFailureReasons failureReason) {
		this.failureReason = failureReason;
		this.mappingFailed = true;
		this.matchProblems.addAll(parseFailureReason);

		this.targetPackageName = null;
		this.targetFiles = null;
		this.shellPackageName = null;
	}

	/**
	 * Order matters here. A permission mismatch returns before any component is matched, which
	 * leaves targetApplicationInfo and targetApplicationClassname null. Otherwise activities,
	 * services and providers are matched in that order, and that order decides the order of
	 * activateCommands. Receivers are extracted last. ignorePermissionMissmatch skips the
	 * permission check entirely.
	 */
	void mapTarget(Context context, ShellManifestTemplate template, TargetContext targetContext,
			boolean ignorePermissionMissmatch) {

		TargetManifestInfo targetInfo = targetContext.getTargetInfo();
		// check that the shell declares every permission the target requests
		Set<String> permissions = new HashSet<String>(template.getRequestedPermissions());
		// The shell manifest is parsed from the package at most once per call. Example: the
		// template lists {A} and the target requests A, B and D. On B the package is parsed; if it
		// lists {A, B, C}, the set is replaced and B passes. On D no second parse happens, so a
		// problem is recorded and the method returns.
		boolean doManualParse = true;
		if (!ignorePermissionMissmatch) {
			for (String permission : targetInfo.getRequestedPermissions()) {
				if (!permissions.contains(permission)) {
					if (doManualParse) {
						doManualParse = false;
						PackageParser.Package shellPackage = new PackageParser()
								.parsePackage(context, true, true, 0);

						// The parsed list replaces the template set only when it holds more
						// entries than the template. If it holds the same number or fewer, the
						// missing permission falls through and is recorded as a problem.
						if (shellPackage.requestedPermissions != null && permissions.size() < shellPackage.requestedPermissions.size()) {
							Log.i(IAPTargetMapping.class.getSimpleName(), "Manual parse of Manifest found: "
									+ shellPackage.requestedPermissions.size() + " while template has: " + permissions.size());

							permissions.clear();
							for (String tempPerm : shellPackage.requestedPermissions) {
								permissions.add(tempPerm);
							}
							if (permissions.contains(permission)) {
								continue;
							}
						}
					}
					// Only the first unmatched permission is reported. The return that follows
					// stops all component matching.
					matchProblems.add("The target app declares the requested permission: " + permission
							+ " however the shell app does not declare that permission.");
					return;
				}
			}
		}
		// Reached only when every requested permission matched, or when the check was skipped.
		this.targetApplicationClassname = targetContext.getTargetApplicationClassname();
		this.targetApplicationInfo = targetInfo.getApplicationInfo();
		matchActivities(template, targetInfo);
		matchServices(template, targetInfo);
		matchProviders(template, targetInfo);
		extractReceivers(targetInfo);
	}

	/**
	 * Receivers get no shell slot index. Each one is keyed under a proxy class name chosen from
	 * its parsed info.name, and the target class name is read from meta-data. A separate counter
	 * per recognized proxy kind starts at 1. Example: two broadcast proxies and one widget proxy
	 * yield BroadcastReceiverProxy1, BroadcastReceiverProxy2 and AppWidgetProviderProxy1. No
	 * enable or disable commands are created here.
	 */
	private void extractReceivers(TargetManifestInfo targetInfo) {
		HashSet<String> dupKnownClassnameCheck = new HashSet<String>();
		int broadcastCount = 1;
		int appWidgetCount = 1;
		int deviceAdminCount = 1;
		for (PackageParser.Receiver targetReceiver : targetInfo.getReceivers()) {

			String targetClassname = targetReceiver.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
			// HashSet.add returns false on a repeat. The first receiver with a given class name is
			// kept, and later ones only add a problem.
			if (!dupKnownClassnameCheck.add(targetClassname)) {
				this.matchProblems
						.add("Found two or more target receivers mapping to the same className: " + targetClassname + ".");
				this.mappingFailed = true;
				continue;
			}
			// The receiver's info is stored under its target class name alongside the other
			// component kinds, so serialize writes it into the component info list.
			this.componentInfoToComponents.put(targetClassname, targetReceiver.info);

			String proxyClassName;
			if (ProxyClassEnums.ReceiverProxyClassesEnum.RECEIVER_PROXY.getName().equals(targetReceiver.info.name)) {
				// Post-increment means the first receiver of each kind is numbered 1 and the next
				// one 2.
				proxyClassName = "com.norvanor.proxy.BroadcastReceiverProxy" + (broadcastCount++);
			} else if (ProxyClassEnums.ReceiverProxyClassesEnum.APP_WDIGET_PROVIDER_PROXY.getName().equals(targetReceiver.info.name)) {
				proxyClassName = "com.norvanor.proxy.AppWidgetProviderProxy" + (appWidgetCount++);
			} else if (ProxyClassEnums.ReceiverProxyClassesEnum.DEVICE_ADMIN_RECEIVER_PROXY.getName().equals(targetReceiver.info.name)) {
				proxyClassName = "com.norvanor.proxy.DeviceAdminReceiverProxy" + (deviceAdminCount++);
			} else {
				// Names that match no proxy kind are used as the key unchanged. If two receivers
				// share such a name, the later one overwrites the earlier one in both receiver
				// maps.
				proxyClassName = targetReceiver.info.name;
			}

			this.receiverProxyToIntentFilters.put(proxyClassName,
					new ArrayList<IntentFilter>(targetReceiver.intents));
			this.receiverProxyToTargetMap.put(proxyClassName, targetClassname);
		}

	}

	/**
	 * Binds each target provider to the next unused shell provider of the same proxy type,
	 * provided that shell provider declares at least as many authorities as the target provider.
	 * Target authorities are then paired with the shell's authority indices by position. Shell
	 * slots are handed out in template order and each slot is used only once.
	 */
	private void matchProviders(ShellManifestTemplate template, TargetManifestInfo targetInfo) {
		List<Pair<Integer, ProxyClassEnums.ProviderProxyClassesEnum>> providers = template.getProviderMetadata();
		HashMap<ProxyClassEnums.ProviderProxyClassesEnum, ArrayList<Integer>> availableProviders =
				new HashMap<ProxyClassEnums.ProviderProxyClassesEnum, ArrayList<Integer>>();
		// create map of type > list(idx) for easier lookups in next step
		for (Pair<Integer, ProxyClassEnums.ProviderProxyClassesEnum> metadata : providers) {
			// Groups template entries by type as FIFO index lists. Example: [(3,T1),(5,T2),(7,T1)]
			// becomes T1 -> [3,7] and T2 -> [5].
			ArrayList<Integer> providerIndexList = availableProviders.get(metadata.getRight());
			if (providerIndexList == null) {
				providerIndexList = new ArrayList<Integer>();
				availableProviders.put(metadata.getRight(), providerIndexList);
			}
			providerIndexList.add(metadata.getLeft());
		}
		HashSet<String> dupKnownClassnameCheck = new HashSet<String>();
		HashSet<Integer> shellUsedProviders = new HashSet<Integer>();
		for (PackageParser.Provider targetProvider : targetInfo.getProviders()) {

			String targetClassname = targetProvider.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
			if (!dupKnownClassnameCheck.add(targetClassname)) {
				this.matchProblems
						.add("Found two or more target providers mapping to the same className: " + targetClassname + ".");
				this.mappingFailed = true;
				continue;
			}
			ArrayList<Integer> providerIndexList = availableProviders.get(targetProvider.proxyType);
			// The template declares no provider of this type at all. Only a problem is added here;
			// the mapping constructor marks the mapping failed later.
			if (providerIndexList == null) {
				this.matchProblems.add("No proxy providers of type: " + targetProvider.proxyType
						+ " were found in the Shell manifest.");
				continue;
			}
			// Every shell provider of this type was already taken by an earlier target provider.
			if (providerIndexList.isEmpty()) {
				this.matchProblems.add("Insufficent number of proxy providers of type: " + targetProvider.proxyType
						+ " were defined in the Shell manifest.");
				this.mappingFailed = true;
				continue;
			}

			// check length of authorities to see if they match the shells
			// defined providers
			Integer providerIndex = providerIndexList.get(0);
			List<Pair<Integer, String>> shellAuthorities = template.getAuthoritiesMetadata(providerIndex);
			// Target authorities are separated by ';'. Example: "a.one;a.two" gives two
			// authorities, which fails against a shell provider that declares only one.
			String[] targetAuths = targetProvider.info.authority.split(";");
			if (targetAuths.length > shellAuthorities.size()) {
				this.matchProblems.add("Insufficent number of authorities in the proxy providers defined in the Shell manifest."
						+ " The target provider: " + targetClassname + " defines " + targetAuths.length +
						" authorities while the shell providers only define: " + shellAuthorities.size());
				this.mappingFailed = true;
				continue;
			}
			// The slot is removed only now, once the authority check has passed; from here on the
			// slot belongs to this target provider.
			providerIndex = providerIndexList.remove(0);
			shellUsedProviders.add(providerIndex);

			// The command carries the shell index and repeats the target's declared enabled state
			// on the shell slot.
			if (targetProvider.info.enabled) {
				this.activateCommands.add(new EnableComponentCommand(providerIndex));
			} else {
				this.activateCommands.add(new DisableComponentCommand(providerIndex));
			}
			this.componentInfoToComponents.put(targetClassname, targetProvider.info);
			this.intentFiltersToComponents.put(targetClassname,
					new ArrayList<IntentFilter>(targetProvider.intents));
			this.shellIndexToTargetMapping.put(providerIndex, targetClassname);
			this.targetToShellIndexMapping.put(targetClassname, providerIndex);

			// map authorities by position between Target and Shell
			for (int i = 0; i < targetAuths.length; i++) {
				String targetAuth = targetAuths[i];
				Pair<Integer, String> shellAuth = shellAuthorities.get(i);
				this.shellAuthIndexToTargetAuthMapping.put(shellAuth.getLeft(), targetAuth);
				this.targetAuthToShellAuthIndexMapping.put(targetAuth, shellAuth.getLeft());
			}
		}

	}

	/**
	 * Same slot assignment as matchProviders: group shell indices by service proxy type, then give
	 * each target service the first free index of its type. There is no authority check, so a slot
	 * is removed as soon as its type list is non-empty.
	 */
	private void matchServices(ShellManifestTemplate template, TargetManifestInfo targetInfo) {
		List<Pair<Integer, ProxyClassEnums.ServiceProxyClassesEnum>> services = template.getServiceMetadata();
		HashMap<ProxyClassEnums.ServiceProxyClassesEnum, ArrayList<Integer>> availableServices =
				new HashMap<ProxyClassEnums.ServiceProxyClassesEnum, ArrayList<Integer>>();
		// create map of type > list(idx) for easier lookups in next step
		for (Pair<Integer, ProxyClassEnums.ServiceProxyClassesEnum> metadata : services) {
			ArrayList<Integer> serviceIndexList = availableServices.get(metadata.getRight());
			if (serviceIndexList == null) {
				serviceIndexList = new ArrayList<Integer>();
				availableServices.put(metadata.getRight(), serviceIndexList);
			}
			serviceIndexList.add(metadata.getLeft());
		}

		HashSet<String> dupKnownClassnameCheck = new HashSet<String>();
		HashSet<Integer> shellUsedServices = new HashSet<Integer>();
		for (PackageParser.Service targetService : targetInfo.getServices()) {

			String targetClassname = targetService.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
			if (!dupKnownClassnameCheck.add(targetClassname)) {
				this.matchProblems
						.add("Found two or more target services mapping to the same className: " + targetClassname + ".");
				this.mappingFailed = true;
				continue;
			}
			// A target service whose proxyType is not declared by the shell only records a
			// problem; the mapping constructor then marks the mapping failed.
			ArrayList<Integer> serviceIndexList = availableServices.get(targetService.proxyType);
			if (serviceIndexList == null) {
				this.matchProblems.add("No proxy service of type: " + targetService.proxyType
						+ " were found in the Shell manifest.");
				continue;
			}
			if (serviceIndexList.isEmpty()) {
				this.matchProblems.add("Insufficent number of proxy services of type: " + targetService.proxyType
						+ " were defined in the Shell manifest.");
				this.mappingFailed = true;
				continue;
			}
			Integer serviceIndex = serviceIndexList.remove(0);
			shellUsedServices.add(serviceIndex);

			if (targetService.info.enabled) {
				this.activateCommands.add(new EnableComponentCommand(serviceIndex));
			} else {
				this.activateCommands.add(new DisableComponentCommand(serviceIndex));
			}
			this.componentInfoToComponents.put(targetClassname, targetService.info);
			this.intentFiltersToComponents.put(targetClassname,
					new ArrayList<IntentFilter>(targetService.intents));
			this.shellIndexToTargetMapping.put(serviceIndex, targetClassname);
			this.targetToShellIndexMapping.put(targetClassname, serviceIndex);
		}
	}

	/**
	 * Two binding routes exist. An activity carrying the named-placeholder meta-data is bound to
	 * the shell activity registered under that name. Any other activity takes the next free
	 * anonymous slot of its proxy type. Named slots are not removed when used, so two target
	 * activities naming the same placeholder share one index; the index-to-target map then keeps
	 * the later one, and two commands are issued for that index.
	 */
	private void matchActivities(ShellManifestTemplate template, TargetManifestInfo targetInfo) {
		List<Pair<Integer, ProxyClassEnums.ActivityProxyClassesEnum>> activities = template.getAnonymousActivityMetadata();
		HashMap<ProxyClassEnums.ActivityProxyClassesEnum, ArrayList<Integer>> availableActivities =
				new HashMap<ProxyClassEnums.ActivityProxyClassesEnum, ArrayList<Integer>>();
		// create map of type > list(idx) for easier lookups in next step
		for (Pair<Integer, ProxyClassEnums.ActivityProxyClassesEnum> metadata : activities) {
			ArrayList<Integer> activityIndexList = availableActivities.get(metadata.getRight());
			if (activityIndexList == null) {
				activityIndexList = new ArrayList<Integer>();
				availableActivities.put(metadata.getRight(), activityIndexList);
			}
			activityIndexList.add(metadata.getLeft());
		}
		// Named shell activities indexed by name. If two entries share a name, the later index
		// wins.
		HashMap<String, Integer> namedActivities = new HashMap<String, Integer>();
		for (ShellManifestTemplate.NamedActivityInfo metadata : template.getNamedActivityMetadata()) {
			namedActivities.put(metadata.name, metadata.index);
		}

		HashSet<String> dupKnownClassnameCheck = new HashSet<String>();
		HashSet<Integer> shellUsedActivities = new HashSet<Integer>();
		for (PackageParser.Activity targetActivity : targetInfo.getActivities()) {

			String targetClassname = targetActivity.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
			if (!dupKnownClassnameCheck.add(targetClassname)) {
				this.matchProblems
						.add("Found two or more target activities mapping to the same className: " + targetClassname + ".");
				this.mappingFailed = true;
				continue;
			}

			Integer activityIndex;
			if (targetActivity.metaData.containsKey(Constants.ACTIVITY_META_DATA_NAMED_PLACEHOLDER)) {
				String namedPlaceholder = targetActivity.metaData.getString(Constants.ACTIVITY_META_DATA_NAMED_PLACEHOLDER);
				activityIndex = namedActivities.get(namedPlaceholder);
				// An unknown placeholder name records a problem and skips the activity without
				// using up any anonymous slot.
				if (activityIndex == null) {
					this.matchProblems.add("No named proxy activity : " + namedPlaceholder
							+ " was found in the Shell manifest.");
					continue;
				}
			} else {
				ArrayList<Integer> activityIndexList = availableActivities.get(targetActivity.proxyType);
				if (activityIndexList == null) {
					this.matchProblems.add("No proxy activities of type: " + targetActivity.proxyType
							+ " were found in the Shell manifest.");
					continue;
				}
				if (activityIndexList.isEmpty()) {
					this.matchProblems.add("Insufficent number of proxy activities of type: " + targetActivity.proxyType
							+ " were defined in the Shell manifest.");
					this.mappingFailed = true;
					continue;
				}
				// Anonymous slots are consumed in template order, the same way as for services.
				activityIndex = activityIndexList.remove(0);
				shellUsedActivities.add(activityIndex);
			}

			// The command is added for both named and anonymous bindings.
			if (targetActivity.info.enabled) {
				this.activateCommands.add(new EnableComponentCommand(activityIndex));
			} else {
				this.activateCommands.add(new DisableComponentCommand(activityIndex));
			}
			this.componentInfoToComponents.put(targetClassname, targetActivity.info);
			this.intentFiltersToComponents.put(targetClassname,
					new ArrayList<IntentFilter>(targetActivity.intents));
			this.shellIndexToTargetMapping.put(activityIndex, targetClassname);
			this.targetToShellIndexMapping.put(targetClassname, activityIndex);
		}
	}

	/**
	 * Translates the target activity's manifest flags and launch mode into Intent flags, ORing
	 * them into any flags the intent already has. Example: launchMode singleTask with
	 * excludeFromRecents adds FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS. Unknown
	 * class names and non-activity components leave the intent unchanged.
	 */
	@Override
	public void configureIntent(String targetClassname, Intent intent) {
		ComponentInfo info = this.componentInfoToComponents.get(targetClassname);
		if (info != null) {
			if (info instanceof PackageParser.ActivityInfo) {
				int flags = 0;
				PackageParser.ActivityInfo actInfo = (PackageParser.ActivityInfo) info;
				if ((actInfo.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) == ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) {
					flags |= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
				}
				if ((actInfo.flags & ActivityInfo.FLAG_NO_HISTORY) == ActivityInfo.FLAG_NO_HISTORY) {
					flags |= Intent.FLAG_ACTIVITY_NO_HISTORY;
				}
				if (actInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK ||
						actInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
					flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
				}
				if (actInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
					flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
				}
				// clearTaskOnLaunch is carried over as FLAG_ACTIVITY_CLEAR_TOP, because a flag can
				// only be added to the intent and not set on the task.
				if ((actInfo.flags & ActivityInfo.FLAG_CLEAR_TASK_ON_LAUNCH) == ActivityInfo.FLAG_CLEAR_TASK_ON_LAUNCH) {
					flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
				}

				intent.addFlags(flags);
			}
		}
	}

	/**
	 * Builds an Up-navigation intent for a known target activity from its declared parent, placed
	 * in the child's package. A parent that declares no parent of its own is treated as a root and
	 * gets Intent.makeMainActivity, which adds ACTION_MAIN and CATEGORY_LAUNCHER; any other parent
	 * gets a plain explicit intent. The result is null for an unknown class name, a non-activity,
	 * an empty or absent parent name, or a parent that is not a mapped activity. Only the last
	 * case is logged.
	 */
	@Override
	public Intent getParentActivityIntent(String classname) {
		Intent intent = null;
		ComponentInfo info = this.componentInfoToComponents.get(classname);
		if (info instanceof PackageParser.ActivityInfo) {
			PackageParser.ActivityInfo actInfo = (PackageParser.ActivityInfo) info;
			String parentName = actInfo.parentActivityName;
			if (!TextUtils.isEmpty(parentName)) {
				ComponentInfo parentInfo = this.componentInfoToComponents.get(parentName);
				if (parentInfo instanceof PackageParser.ActivityInfo) {
					String parentActivity = ((PackageParser.ActivityInfo) parentInfo).parentActivityName;
					// Only null is tested here, so a parent whose own parent name is an empty
					// string gets the plain explicit intent rather than the main-activity form.
					if (parentActivity == null) {
						intent = Intent.makeMainActivity(new ComponentName(actInfo.packageName, parentName));
					} else {
						intent = new Intent().setComponent(new ComponentName(actInfo.packageName, parentName));
					}
				} else {
					Log.e(IAPTargetMapping.class.getSimpleName(), "getParentActivityIntent: bad parentActivityName '" + parentName
							+ "' in manifest");
				}
			}
		}

		return intent;
	}

	/**
	 * Runs after the target's onCreate and applies only to activities. The action bar icon is
	 * chosen with the activity's icon first, then the application icon, then android's default app
	 * icon. Example: application icon 0 and activity icon 0 fall through to sym_def_app_icon. The
	 * home-as-up default is enabled on API 16 and above when a parent name is present.
	 */
	@Override
	public void runtimeConfigurationPostOnCreate(String targetClassname, RuntimeConfiguration runtimeConfig) {
		ComponentInfo info = this.componentInfoToComponents.get(targetClassname);
		if (info != null) {
			int icon = 0;
			if (this.targetApplicationInfo.icon != 0) {
				icon = this.targetApplicationInfo.icon;
			}
			if (info instanceof PackageParser.ActivityInfo) {
				PackageParser.ActivityInfo actInfo = (PackageParser.ActivityInfo) info;
				if (actInfo.icon != 0) {
					icon = actInfo.icon;
				}
				if (icon != 0) {
					runtimeConfig.setActionBarIcon(icon);
				} else {// no icon declared, fall back to the default app icon
					runtimeConfig.setActionBarIcon(android.R.drawable.sym_def_app_icon);
				}
				// Build.VERSION.SDK is a string, so it is parsed to an int before being compared
				// with the API level constant.
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN && actInfo.parentActivityName != null) {
					runtimeConfig.setDefaultDisplayHomeAsUp(true);
				}
			}
		}
	}

	/**
	 * Runs before the target's onCreate. For each attribute the component's own non-default value
	 * overrides the application's, and that value is pushed only when it is non-zero or non-null,
	 * so runtimeConfig otherwise keeps its own default. For activities, the split action bar and
	 * hardware acceleration are set in every case. Theme, screen orientation and those two
	 * settings are applied to activities only.
	 */
	@Override
	public void runtimeConfigurationPreOnCreate(String targetClassname, RuntimeConfiguration runtimeConfig) {
		ComponentInfo info = this.componentInfoToComponents.get(targetClassname);
		if (info != null) {
			int icon = 0;
			if (this.targetApplicationInfo.icon != 0) {
				icon = this.targetApplicationInfo.icon;
			}
			int label = 0;
			if (this.targetApplicationInfo.labelRes != 0) {
				label = this.targetApplicationInfo.labelRes;
			}
			CharSequence nonLocalizedLabel = null;
			if (this.targetApplicationInfo.nonLocalizedLabel != null) {
				nonLocalizedLabel = this.targetApplicationInfo.nonLocalizedLabel;
			}
			int theme = 0;
			if (this.targetApplicationInfo.theme != 0) {
				theme = this.targetApplicationInfo.theme;
			}
			boolean hardwareAccelerated = this.targetApplicationInfo.hardwareAccelerated;
			if (info instanceof PackageParser.ActivityInfo) {
				PackageParser.ActivityInfo actInfo = (PackageParser.ActivityInfo) info;
				// Example: an application theme T with an activity theme of 0 leaves T in place,
				// while an activity theme U replaces it. setTheme is skipped only when both are 0.
				if (actInfo.theme != 0) {
					theme = actInfo.theme;
				}
				if (theme != 0) {
					runtimeConfig.setTheme(theme);
				}

				if (actInfo.icon != 0) {
					icon = actInfo.icon;
				}
				if (icon != 0) {
					runtimeConfig.setIcon(icon);
				}

				if (actInfo.labelRes != 0) {
					label = actInfo.labelRes;
				}
				if (label != 0) {
					runtimeConfig.setLabel(label);
				}

				if (actInfo.nonLocalizedLabel != null) {
					nonLocalizedLabel = actInfo.nonLocalizedLabel;
				}
				if (nonLocalizedLabel != null) {
					runtimeConfig.setNonLocalizedLabel(nonLocalizedLabel);
				}
				if (actInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					runtimeConfig.setScreenOrientation(actInfo.screenOrientation);
				}
				if ((actInfo.uiOptions & ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW)
						== ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW) {
					runtimeConfig.setSplitActionBarWhenNarrow(true);
				} else {
					runtimeConfig.setSplitActionBarWhenNarrow(false);
				}
				// A null Boolean means the activity declares nothing, so the application-wide flag
				// is used instead.
				if (actInfo.hardwareAccelerated != null) {
					hardwareAccelerated = actInfo.hardwareAccelerated;
				}
				runtimeConfig.setHardwareAccelerated(hardwareAccelerated);
			} else if (info instanceof ServiceInfo) {
				ServiceInfo serviceInfo = (ServiceInfo) info;
				if (serviceInfo.icon != 0) {
					icon = serviceInfo.icon;
				}
				if (icon != 0) {
					runtimeConfig.setIcon(icon);
				}

				if (serviceInfo.labelRes != 0) {
					label = serviceInfo.labelRes;
				}
				if (label != 0) {
					runtimeConfig.setLabel(label);
				}

				if (serviceInfo.nonLocalizedLabel != null) {
					nonLocalizedLabel = serviceInfo.nonLocalizedLabel;
				}
				if (nonLocalizedLabel != null) {
					runtimeConfig.setNonLocalizedLabel(nonLocalizedLabel);
				}
			} else if (info instanceof ProviderInfo) {
				ProviderInfo providerInfo = (ProviderInfo) info;
				if (providerInfo.icon != 0) {
					icon = providerInfo.icon;
				}
				if (icon != 0) {
					runtimeConfig.setIcon(icon);
				}

				if (providerInfo.labelRes != 0) {
					label = providerInfo.labelRes;
				}
				if (label != 0) {
					runtimeConfig.setLabel(label);
				}

				if (providerInfo.nonLocalizedLabel != null) {
					nonLocalizedLabel = providerInfo.nonLocalizedLabel;
				}
				if (nonLocalizedLabel != null) {
					runtimeConfig.setNonLocalizedLabel(nonLocalizedLabel);
				}
			}
		}
	}

	/**
	 * Applies only the application theme to the Application object. A theme of 0 means none was
	 * declared, so the call is skipped.
	 */
	@Override
	public void runtimeConfiguration(Application application) {
		if (this.targetApplicationInfo.theme != 0) {
			application.setTheme(this.targetApplicationInfo.theme);
		}
	}

	/**
	 * Attach shell manifest to this TargetMapping instance.
	 * This method is called when instance statically mapped
	 * 
	 * @param shellManifestInfo
	 * @param status
	 */
	public void attachShellManifestInfo(ShellManifestInfo shellManifestInfo, ShellManifestInfo.ActivationStatus status) {
		// Until this runs, or a shell info is restored by deserialize, every shell-side name and
		// authority lookup returns null.
		this.shellManifestInfo = shellManifestInfo;
		this.status = status;
	}

	/**
	 * Set {@link ShellManifestInfo.ActivationStatus} if instance was static mapped.
	 * 
	 * @param status
	 */
	public void setActivationStatus(ShellManifestInfo.ActivationStatus status) {
		this.status = status;
	}

	/**
	 * Obtain status if this instance was statically mapped.
	 * 
	 * @return {@link ShellManifestInfo.ActivationStatus}
	 */
	public ShellManifestInfo.ActivationStatus getActivationStatus() {
		return status;
	}

	/**
	 * Get ShellManifestInfo associated with this instance.
	 * Provided only when mapping is done statically.
	 */
	public ShellManifestInfo getShellManifestInfo() {
		return this.shellManifestInfo;
	}

	/**
	 * Returns Unmodifiable List of matching problems (if problems were
	 * encountered) could be empty.<br/>
	 * 
	 * @return list of matching problems.
	 */
	@Override
	public List<String> getMatchProblems() {
		// The list is a read-only view, so it also shows problems added after the call.
		return Collections.unmodifiableList(this.matchProblems);
	}

	/**
	 * Returns associated shell component name (index), null if not known
	 * 
	 * @param targetComponentName
	 * @return shell component name (index)
	 */
	@Override
	public String getShellComponentName(String targetComponentName) {
		// Indexed components are resolved through the shell manifest. Receivers are found by
		// scanning the proxy map for a matching target value, and the proxy class name itself is
		// returned. Both routes need a shell manifest to be attached.
		if (this.shellManifestInfo != null) {
			Integer index = this.targetToShellIndexMapping.get(targetComponentName);
			if (index != null) {
				return this.shellManifestInfo.getComponentName(index);
			} else {
				for (String proxyName : this.receiverProxyToTargetMap.keySet()) {
					String target = this.receiverProxyToTargetMap.get(proxyName);
					if (targetComponentName.equals(target)) {
						return proxyName;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns target component name, null if not known
	 * 
	 * @param shellComponentName
	 * @return target component name
	 */
	@Override
	public String getTargetComponentName(String shellComponentName) {
		if (this.shellManifestInfo != null) {
			// An index from the shell manifest means the name belongs to an indexed component. A
			// null index makes the name be treated as a receiver proxy class and looked up in the
			// receiver map.
			Integer index = this.shellManifestInfo.getComponentIndex(shellComponentName);
			if (index != null) {
				return this.shellIndexToTargetMapping.get(index);
			} else {
				return this.receiverProxyToTargetMap.get(shellComponentName);
			}
		}
		return null;
	}

	@Override
	public Set<String> getShellComponentNames() {
		// Builds a new set on each call, holding only the names of indexed shell components;
		// receiver proxy names are not included. The set is empty while no shell manifest is
		// attached.
		if (this.shellManifestInfo != null) {
			Set<String> set = new HashSet<String>();
			for (Integer index : this.shellIndexToTargetMapping.keySet()) {
				set.add(this.shellManifestInfo.getComponentName(index));
			}
			return set;
		}
		return new HashSet<String>();
	}

	/**
	 * Returns associated shell authority (index), null if not known
	 * 
	 * @param targetAuthority
	 * @return shell authority
	 */
	@Override
	public String getShellAuthority(String targetAuthority) {
		if (this.shellManifestInfo != null) {
			// Target authorities are resolved to a shell index recorded by matchProviders, and the
			// shell manifest then turns that index into its authority string.
			Integer index = this.targetAuthToShellAuthIndexMapping.get(targetAuthority);
			if (index != null) {
				return this.shellManifestInfo.getAuthority(index);
			}
		}
		return null;
	}

	/**
	 * Returns target authority, null if not known
	 * 
	 * @param shellAuthority
	 * @return target authority
	 */
	@Override
	public String getTargetAuthority(String shellAuthority) {
		if (this.shellManifestInfo != null) {
			// HashMap.get accepts null, so an authority unknown to the shell manifest yields null
			// here rather than an exception.
			Integer index = this.shellManifestInfo.getAuthorityIndex(shellAuthority);
			return this.shellAuthIndexToTargetAuthMapping.get(index);
		}
		return null;
	}

	/**
	 * Returns target component names mapped to shell components.
	 * 
	 * @return set of target component names.
	 */
	@Override
	public Set<String> getTargetComponentNames() {
		// Returns the live key set of the internal map, so removing an element through it also
		// removes the mapping for that component. Receivers are not included.
		return this.targetToShellIndexMapping.keySet();
	}

	/**
	 * Returns Unmodifiable list of install commands, never
	 * <code>null</code>.<br/>
	 * 
	 * @return list of install commands.
	 */
	@Override
	public List<InstallCommand> getActivateCommands() {
		return Collections.unmodifiableList(this.activateCommands);
	}

	/**
	 * Returns set of target component classnames that have intent filter
	 * entries. Never null, could be empty.<br/>
	 * Each classname can be used with
	 * {@link #getIntentFiltersByTargetClassName(String)}.
	 * 
	 * @return set of target component classnames. Maybe empty but never null.
	 */
	@Override
	public Set<String> getTargetClassNamesWithIntents() {
		// Also a live key view. It covers activities, services and providers, but not receivers.
		return this.intentFiltersToComponents.keySet();
	}

	/**
	 * Returns list of intent filter properties for the component with the given
	 * className. Never null, could be empty.<br/>
	 * 
	 * @return list (unmodifiable) of intent filter properties, maybe empty but
	 *         never null.
	 */
	@Override
	public List<IntentFilter> getIntentFiltersByTargetClassName(String targetClassName) {
		ArrayList<IntentFilter> toReturn = this.intentFiltersToComponents.get(targetClassName);
		// A known class name gets a read-only view of the stored list; an unknown one gets a new,
		// empty, modifiable list.
		return toReturn != null ? Collections.unmodifiableList(toReturn) : new ArrayList<IntentFilter>();
	}

	/**
	 * Returns set of proxyComponentNames for receiver components. Never null,
	 * could be empty.<br/>
	 * The set returned provides all the proxyComponentNames that can be used
	 * with {@link #getIntentFiltersByReceiverProxyComponentName(String)} method.
	 * 
	 * @return set of proxy component names. Maybe empty but never null.
	 */
	@Override
	public Set<String> getReceiverProxyComponentNames() {
		// Live key set of the receiver proxy map, the same set of names whose filters are stored
		// under matching keys.
		return this.receiverProxyToTargetMap.keySet();
	}

	/**
	 * Returns list of intent filter properties for the proxy class className.
	 * Never null, could be empty.<br/>
	 * 
	 * @return list (unmodifiable) of intent filter properties, maybe empty but
	 *         never null.
	 */
	@Override
	public List<IntentFilter> getIntentFiltersByReceiverProxyComponentName(String componentProxyName) {
		ArrayList<IntentFilter> toReturn = this.receiverProxyToIntentFilters.get(componentProxyName);
		return toReturn != null ? Collections.unmodifiableList(toReturn) : new ArrayList<IntentFilter>();
	}

	@Override
	public TargetFiles getTargetFileNames() {
		return this.targetFiles;
	}

	@Override
	public boolean isActive() {
		return this.status != null && this.status == ShellManifestInfo.ActivationStatus.ACTIVE;
	}

	@Override
	public String getTargetPackageName() {
		return this.targetPackageName;
	}

	@Override
	public String getShellPackageName() {
		return this.shellPackageName;
	}

	@Override
	public boolean isMappingFailed() {
		return this.mappingFailed;
	}

	public MappingFailureReasons getFailureReason() {
		return this.failureReason;
	}

	@Override
	public String getTargetApplicationClassname() {
		return this.targetApplicationClassname;
	}

	/**
	 * Writes the activity, service and provider filters as a JSON array of {class name, filter
	 * list} objects. Receiver filters go into serialize instead. A failed mapping gives "[]". A
	 * JSONException is rethrown unchecked.
	 */
	@Override
	public String serializeIntentFilters() {
		JSONArray intentFiltersArray = new JSONArray();
		if (!this.isMappingFailed()) {
			try {
				for (String targetClassName : this.intentFiltersToComponents.keySet()) {
					JSONArray intentFilterContainer = new JSONArray();
					ArrayList<IntentFilter> intentFilters = this.intentFiltersToComponents.get(targetClassName);
					for (IntentFilter intentFilter : intentFilters) {
						serializeIntentFilter(intentFilterContainer, intentFilter);
					}
					JSONObject jsonIntentFilterMap = new JSONObject();
					jsonIntentFilterMap.put(Constants.JSON_INTENT_FILTER_TARGET_CLASSNAME, targetClassName);
					jsonIntentFilterMap.put(Constants.JSON_INTENT_FILTERS, intentFilterContainer);
					intentFiltersArray.put(jsonIntentFilterMap);
				}
			} catch (JSONException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		return intentFiltersArray.toString();
	}

	/**
	 * Writes one IntentFilter as a JSON object and appends it to the container. Each part is
	 * written only when the filter has entries of that kind, which is why deserializeIntentFilter
	 * tests for every key before reading it. A data path keeps its PatternMatcher type as an int
	 * next to the path.
	 */
	private void serializeIntentFilter(JSONArray intentFilterContainer, IntentFilter intentFilter) throws JSONException {
		JSONObject jsonIntentFilter = new JSONObject();
		if (intentFilter.countCategories() > 0) {
			JSONArray categories = new JSONArray();
			for (int i = 0; i < intentFilter.countCategories(); i++) {
				categories.put(intentFilter.getCategory(i));
			}
			jsonIntentFilter.put(Constants.JSON_INTENT_FILTER_CATEGORIES, categories);
		}
		if (intentFilter.countActions() > 0) {
			JSONArray actions = new JSONArray();
			for (int i = 0; i < intentFilter.countActions(); i++) {
				actions.put(intentFilter.getAction(i));
			}
			jsonIntentFilter.put(Constants.JSON_INTENT_FILTER_ACTIONS, actions);
		}
		if (intentFilter.countDataAuthorities() > 0) {
			JSONArray dataAuthorities = new JSONArray();
			for (int i = 0; i < intentFilter.countDataAuthorities(); i++) {
				JSONObject da = new JSONObject();
				da.put(Constants.JSON_INTENT_FILTER_DA_HOST, intentFilter.getDataAuthority(i).getHost());
				da.put(Constants.JSON_INTENT_FILTER_DA_PORT, intentFilter.getDataAuthority(i).getPort());
				dataAuthorities.put(da);
			}
			jsonIntentFilter.put(Constants.JSON_INTENT_FILTER_DATA_AUTH, dataAuthorities);
		}

		if (intentFilter.countDataPaths() > 0) {
			JSONArray dataPaths = new JSONArray();
			for (int i = 0; i < intentFilter.countDataPaths(); i++) {
				JSONObject dp = new JSONObject();
				dp.put(Constants.JSON_INTENT_FILTER_DP_PATH, intentFilter.getDataPath(i).getPath());
				dp.put(Constants.JSON_INTENT_FILTER_DP_TYPE, intentFilter.getDataPath(i).getType());
				dataPaths.put(dp);
			}
			jsonIntentFilter.put(Constants.JSON_INTENT_FILTER_DATA_PATH, dataPaths);
		}
		if (intentFilter.countDataSchemes() > 0) {
			JSONArray dataSchemes = new JSONArray();
			for (int i = 0; i < intentFilter.countDataSchemes(); i++) {
				dataSchemes.put(intentFilter.getDataScheme(i));
			}
			jsonIntentFilter.put(Constants.JSON_INTENT_FILTER_DATA_SCHEME, dataSchemes);
		}
		if (intentFilter.countDataTypes() > 0) {
			JSONArray dataTypes = new JSONArray();
			for (int i = 0; i < intentFilter.countDataTypes(); i++) {
				dataTypes.put(intentFilter.getDataType(i));
			}
			jsonIntentFilter.put(Constants.JSON_INTENT_FILTER_DATA_TYPE, dataTypes);
		}
		intentFilterContainer.put(jsonIntentFilter);
	}

	@Override
	public String serialize() {
		if (!this.isMappingFailed()) {
			JSONObject jsonInstallInfo = new JSONObject();
			try {
				jsonInstallInfo.put(Constants.JSON_MAPPING_SUCCESS, true);
				jsonInstallInfo.put(Constants.JSON_TARGET_APPLICATION, this.getTargetApplicationClassname());
				jsonInstallInfo.put(Constants.JSON_TARGET_PACKAGENAME, this.getTargetPackageName());
				// TargetFiles serializes itself to a string, which is embedded as a single value
				// and read back with TargetFiles.deserialize.
				jsonInstallInfo.put(Constants.JSON_TARGET_FILENAME, this.getTargetFileNames().serialize());

				JSONArray installCommandsArray = new JSONArray();
				for (InstallCommand command : this.getActivateCommands()) {
					installCommandsArray.put(command.serialize());
				}
				jsonInstallInfo.put(Constants.JSON_INSTALL_COMMANDS, installCommandsArray);

				// map of shell index to target component name (class name)
				JSONArray mappingArray = new JSONArray();
				for (Integer shellIndex : this.shellIndexToTargetMapping.keySet()) {
					String targetComponentName = this.shellIndexToTargetMapping.get(shellIndex);
					JSONObject compMapping = new JSONObject();
					compMapping.put(Constants.JSON_SHELL_COMPONENT_INDEX, shellIndex);
					compMapping.put(Constants.JSON_TARGET_COMPONENT_NAME, targetComponentName);
					mappingArray.put(compMapping);
				}
				jsonInstallInfo.put(Constants.JSON_COMPONENT_MAPPINGS, mappingArray);

				JSONObject jsonAppInfo = new JSONObject();
				if (this.targetApplicationInfo.icon != 0) {
					jsonAppInfo.put(Constants.JSON_COMP_INFO_ICON, this.targetApplicationInfo.icon);
				}
				if (this.targetApplicationInfo.labelRes != 0) {
					jsonAppInfo.put(Constants.JSON_COMP_INFO_LABEL, this.targetApplicationInfo.labelRes);
				}
				if (this.targetApplicationInfo.nonLocalizedLabel != null) {
					jsonAppInfo.put(Constants.JSON_COMP_INFO_NON_LOCALIZED_LABEL, this.targetApplicationInfo.nonLocalizedLabel);
				}
				if (this.targetApplicationInfo.theme != 0) {
					jsonAppInfo.put(Constants.JSON_COMP_INFO_THEME, this.targetApplicationInfo.theme);
				}
				jsonInstallInfo.put(Constants.JSON_COMPONENT_APP_INFO, jsonAppInfo);

				JSONArray componentInfoArray = new JSONArray();
				for (String targetClassname : this.componentInfoToComponents.keySet()) {
					ComponentInfo info = this.componentInfoToComponents.get(targetClassname);

					JSONObject jsonInfo = new JSONObject();
					jsonInfo.put(Constants.JSON_COMP_INFO_TARGET_CLASSNAME, targetClassname);
					// The class's simple name is the type tag that deserialize uses to decide
					// which ComponentInfo subclass to rebuild.
					jsonInfo.put(Constants.JSON_COMP_INFO_TYPE, info.getClass().getSimpleName());
					if (info.icon != 0) {
						jsonInfo.put(Constants.JSON_COMP_INFO_ICON, info.icon);
					}
					if (info.labelRes != 0) {
						jsonInfo.put(Constants.JSON_COMP_INFO_LABEL, info.labelRes);
					}
					if (info.nonLocalizedLabel != null) {
						jsonInfo.put(Constants.JSON_COMP_INFO_NON_LOCALIZED_LABEL, info.nonLocalizedLabel);
					}
					if (info.metaData != null) {
						JSONArray jsonMetaDatas = new JSONArray();
						for (String key : info.metaData.keySet()) {
							// Metadata is stored and restored as strings only; a typed value is
							// stored as its text.
							String value = String.valueOf(info.metaData.get(key));
							JSONObject jsonMetaData = new JSONObject();
							jsonMetaData.put(Constants.JSON_COMP_INFO_METADATA_KEY, key);
							jsonMetaData.put(Constants.JSON_COMP_INFO_METADATA_VALUE, value);
							jsonMetaDatas.put(jsonMetaData);
						}
						jsonInfo.put(Constants.JSON_COMP_INFO_METADATA_VALUES, jsonMetaDatas);
					}

					// Only activities carry extra fields. Services and providers write the shared
					// fields alone, and any other ComponentInfo subclass makes serialize throw.
					if (info instanceof PackageParser.ActivityInfo) {
						PackageParser.ActivityInfo actInfo = (PackageParser.ActivityInfo) info;
						if (actInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
							jsonInfo.put(Constants.JSON_COMP_INFO_ACTIVITY_SCREEN_ORIENTATION, actInfo.screenOrientation);
						}
						if (actInfo.theme != 0) {
							jsonInfo.put(Constants.JSON_COMP_INFO_THEME, actInfo.theme);
						}
						if (actInfo.flags != 0) {
							jsonInfo.put(Constants.JSON_COMP_INFO_FLAGS, actInfo.flags);
						}
						if (actInfo.uiOptions != 0) {
							jsonInfo.put(Constants.JSON_COMP_INFO_UI_OPTIONS, actInfo.uiOptions);
						}
						if (actInfo.launchMode != 0) {
							jsonInfo.put(Constants.JSON_COMP_INFO_LAUNCHMODE, actInfo.launchMode);
						}

						// The parent name is written only on API 16 and above, and deserialize
						// reads it under the same condition.
						int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
						if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
							if (!TextUtils.isEmpty(actInfo.parentActivityName)) {
								jsonInfo.put(Constants.JSON_COMP_INFO_PARENT_ACTIVITY_NAME, actInfo.parentActivityName);
							}
						}
					} else if (info instanceof ServiceInfo) {
						// found nothing to bring over
					} else if (info instanceof ProviderInfo) {
						// found nothing to bring over
					} else {
						throw new RuntimeException("Unknown Component type: " + info.getClass().getName());
					}
					componentInfoArray.put(jsonInfo);
				}
				jsonInstallInfo.put(Constants.JSON_COMPONENT_INFO_MAP, componentInfoArray);

				// Auth mappings
				// map of shell authority index to target authority
				mappingArray = new JSONArray();
				for (Integer shellAuthIndex : this.shellAuthIndexToTargetAuthMapping.keySet()) {
					String targetAuthority = this.shellAuthIndexToTargetAuthMapping.get(shellAuthIndex);
					JSONObject compMapping = new JSONObject();
					compMapping.put(Constants.JSON_SHELL_AUTHORITY_INDEX, shellAuthIndex);
					compMapping.put(Constants.JSON_TARGET_AUTHORITY, targetAuthority);
					mappingArray.put(compMapping);
				}
				jsonInstallInfo.put(Constants.JSON_AUTHORITY_MAPPINGS, mappingArray);

				// Receiver mapping, keyed by proxy class name
				JSONArray receiverMappingArray = new JSONArray();
				for (String proxyName : this.receiverProxyToTargetMap.keySet()) {
					JSONObject receiverMapping = new JSONObject();
					receiverMapping.put(Constants.JSON_RECEIVER_PROXY_NAME, proxyName);
					receiverMapping.put(Constants.JSON_RECEIVER_TARGET_NAME, this.receiverProxyToTargetMap.get(proxyName));

					// intent filters
					JSONArray intentFilterContainer = new JSONArray();
					ArrayList<IntentFilter> intentFilters = this.receiverProxyToIntentFilters.get(proxyName);
					for (IntentFilter filter : intentFilters) {
						serializeIntentFilter(intentFilterContainer, filter);
					}
					receiverMapping.put(Constants.JSON_INTENT_FILTERS, intentFilterContainer);
					receiverMappingArray.put(receiverMapping);
				}
				jsonInstallInfo.put(Constants.JSON_RECEIVER_MAPPINGS, receiverMappingArray);
			} catch (JSONException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
			return jsonInstallInfo.toString();
		} else {
			JSONObject jsonInstallInfo = new JSONObject();
			try {
				jsonInstallInfo.put(Constants.JSON_MAPPING_SUCCESS, false);
				jsonInstallInfo.put(Constants.JSON_MAPPING_FAILURE_REASON, this.failureReason.getId());
				JSONArray errors = new JSONArray();
				for (String error : this.matchProblems) {
					errors.put(error);
				}
				// The problems are stored as the string form of a JSON array, which deserialize
				// parses a second time.
				jsonInstallInfo.put(Constants.JSON_ERROR_REASON, errors.toString());
			} catch (JSONException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
			return jsonInstallInfo.toString();
		}
	}

	/**
	 * Inverse of serializeIntentFilters. Malformed input throws an unchecked exception rather than
	 * producing a failed mapping. A class name that appears twice keeps its last filter list.
	 */
	public static HashMap<String, ArrayList<IntentFilter>> deserializeIntentFilters(String intentFiltersArray) {
		HashMap<String, ArrayList<IntentFilter>> intentFiltersToComponents = new HashMap<String, ArrayList<IntentFilter>>();
		try {
			JSONArray jaIntentFiltersMap = new JSONArray(new JSONTokener(intentFiltersArray));
			for (int i = 0; i < jaIntentFiltersMap.length(); i++) {
				JSONObject jsIntentFilterMapEntry = jaIntentFiltersMap.getJSONObject(i);
				String targetClassName = jsIntentFilterMapEntry.getString(Constants.JSON_INTENT_FILTER_TARGET_CLASSNAME);
				JSONArray jaIntentFilters = jsIntentFilterMapEntry.getJSONArray(Constants.JSON_INTENT_FILTERS);
				ArrayList<IntentFilter> intentFiltersList = new ArrayList<IntentFilter>();
				intentFiltersToComponents.put(targetClassName, intentFiltersList);
				for (int j = 0; j < jaIntentFilters.length(); j++) {
					JSONObject jsonIntentFilter = jaIntentFilters.getJSONObject(j);
					IntentFilter filter = deserializeIntentFilter(jsonIntentFilter);
					intentFiltersList.add(filter);
				}
			}
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return intentFiltersToComponents;
	}

	/**
	 * Rebuilds one IntentFilter, skipping any part whose key is missing. A MIME type that
	 * IntentFilter rejects causes an unchecked exception.
	 */
	private static IntentFilter deserializeIntentFilter(JSONObject jsonIntentFilter) throws JSONException {
		IntentFilter filter = new IntentFilter();
		if (jsonIntentFilter.has(Constants.JSON_INTENT_FILTER_CATEGORIES)) {
			JSONArray categories = jsonIntentFilter.getJSONArray(Constants.JSON_INTENT_FILTER_CATEGORIES);
			for (int k = 0; k < categories.length(); k++) {
				filter.addCategory(categories.getString(k));
			}
		}
		if (jsonIntentFilter.has(Constants.JSON_INTENT_FILTER_ACTIONS)) {
			JSONArray actions = jsonIntentFilter.getJSONArray(Constants.JSON_INTENT_FILTER_ACTIONS);
			for (int k = 0; k < actions.length(); k++) {
				filter.addAction(actions.getString(k));
			}
		}
		if (jsonIntentFilter.has(Constants.JSON_INTENT_FILTER_DATA_AUTH)) {
			JSONArray dataAuths = jsonIntentFilter.getJSONArray(Constants.JSON_INTENT_FILTER_DATA_AUTH);
			for (int k = 0; k < dataAuths.length(); k++) {
				JSONObject da = dataAuths.getJSONObject(k);
				String host = da.getString(Constants.JSON_INTENT_FILTER_DA_HOST);
				String port = da.getString(Constants.JSON_INTENT_FILTER_DA_PORT);
				filter.addDataAuthority(host, port);
			}
		}
		if (jsonIntentFilter.has(Constants.JSON_INTENT_FILTER_DATA_PATH)) {
			JSONArray dataPaths = jsonIntentFilter.getJSONArray(Constants.JSON_INTENT_FILTER_DATA_PATH);
			for (int k = 0; k < dataPaths.length(); k++) {
				JSONObject dp = dataPaths.getJSONObject(k);
				String path = dp.getString(Constants.JSON_INTENT_FILTER_DP_PATH);
				int type = dp.getInt(Constants.JSON_INTENT_FILTER_DP_TYPE);
				filter.addDataPath(path, type);
			}
		}
		if (jsonIntentFilter.has(Constants.JSON_INTENT_FILTER_DATA_SCHEME)) {
			JSONArray dataSchemes = jsonIntentFilter.getJSONArray(Constants.JSON_INTENT_FILTER_DATA_SCHEME);
			for (int k = 0; k < dataSchemes.length(); k++) {
				filter.addDataScheme(dataSchemes.getString(k));
			}
		}
		if (jsonIntentFilter.has(Constants.JSON_INTENT_FILTER_DATA_TYPE)) {
			JSONArray dataTypes = jsonIntentFilter.getJSONArray(Constants.JSON_INTENT_FILTER_DATA_TYPE);
			try {
				for (int k = 0; k < dataTypes.length(); k++) {
					filter.addDataType(dataTypes.getString(k));
				}
			} catch (IntentFilter.MalformedMimeTypeException ex) {
				throw new RuntimeException(ex);
			}
		}
		return filter;
	}

	/**
	 * Reads only the target files and package name, without building a mapping. The result is null
	 * when the mapping was a failure, when either field is missing, or when the JSON does not
	 * parse. Only a null argument throws.
	 */
	public static Pair<TargetFiles, String> deserializeFileAndPackageName(String jsonMapping) {
		Pair<TargetFiles, String> pair = null;
		if (jsonMapping == null) {
			throw new IllegalArgumentException("This method does not accept a paramter.");
		}
		try {
			JSONObject jsonInstallInfo = new JSONObject(new JSONTokener(jsonMapping));
			boolean success = jsonInstallInfo.getBoolean(Constants.JSON_MAPPING_SUCCESS);
			if (success) {
				TargetFiles targetFiles = null;
				if (jsonInstallInfo.has(Constants.JSON_TARGET_FILENAME)) {
					String targetFileName = jsonInstallInfo.getString(Constants.JSON_TARGET_FILENAME);
					targetFiles = TargetFiles.deserialize(targetFileName);
				}

				String targetPackageName = null;
				if (jsonInstallInfo.has(Constants.JSON_TARGET_PACKAGENAME)) {
					targetPackageName = jsonInstallInfo.getString(Constants.JSON_TARGET_PACKAGENAME);
				}

				if (targetFiles != null && targetPackageName != null) {
					pair = Pair.create(targetFiles, targetPackageName);
				}
			}
		} catch (JSONException ex) {
			// ignored, returns null
		}

		return pair;
	}

	/**
	 * Restores a mapping from the JSON strings written by serialize and serializeIntentFilters;
	 * the shell package is taken from context. shellManifestInfo and activationStatus may be null.
	 * A JSONException becomes a failed mapping with DESERIALIZATION_ERROR and the exception
	 * message. Errors raised as unchecked exceptions, such as an unknown component type or a bad
	 * intent filter string, propagate to the caller.
	 */
	public static IAPTargetMapping deserialize(Context context, String jsonMapping, String intentFiltersArray, String shellManifestInfo,
			String activationStatus) {
		if (context == null || jsonMapping == null || intentFiltersArray == null) {
			throw new IllegalArgumentException("This method does not accept null paramters.");
		}
		try {
			JSONObject jsonInstallInfo = new JSONObject(new JSONTokener(jsonMapping));
			boolean success = jsonInstallInfo.getBoolean(Constants.JSON_MAPPING_SUCCESS);
			if (success) {
				TargetFiles targetFiles = null;
				if (jsonInstallInfo.has(Constants.JSON_TARGET_FILENAME)) {
					String targetFileName = jsonInstallInfo.getString(Constants.JSON_TARGET_FILENAME);
					targetFiles = TargetFiles.deserialize(targetFileName);
				}

				String targetPackageName = null;
				if (jsonInstallInfo.has(Constants.JSON_TARGET_PACKAGENAME)) {
					targetPackageName = jsonInstallInfo.getString(Constants.JSON_TARGET_PACKAGENAME);
				}

				String targetApplication = null;
				if (jsonInstallInfo.has(Constants.JSON_TARGET_APPLICATION)) {
					targetApplication = jsonInstallInfo.getString(Constants.JSON_TARGET_APPLICATION);
				}

				JSONArray installCmds = jsonInstallInfo.getJSONArray(Constants.JSON_INSTALL_COMMANDS);
				ArrayList<InstallCommand> commands = new ArrayList<InstallCommand>();
				for (int i = 0; i < installCmds.length(); i++) {
					commands.add(InstallCommandEnum.deserializeInstallCommand(installCmds.getJSONObject(i)));
				}
				// Restores theme, icon and labels. hardwareAccelerated is not stored, so the
				// restored object keeps whatever value its constructor gives.
				PackageParser.ApplicationInfo applicationInfo = new PackageParser.ApplicationInfo();
				JSONObject appInfo = jsonInstallInfo.getJSONObject(Constants.JSON_COMPONENT_APP_INFO);
				if (appInfo.has(Constants.JSON_COMP_INFO_THEME)) {
					applicationInfo.theme = appInfo.getInt(Constants.JSON_COMP_INFO_THEME);
				}
				if (appInfo.has(Constants.JSON_COMP_INFO_ICON)) {
					applicationInfo.icon = appInfo.getInt(Constants.JSON_COMP_INFO_ICON);
				}
				if (appInfo.has(Constants.JSON_COMP_INFO_LABEL)) {
					applicationInfo.labelRes = appInfo.getInt(Constants.JSON_COMP_INFO_LABEL);
				}
				if (appInfo.has(Constants.JSON_COMP_INFO_NON_LOCALIZED_LABEL)) {
					applicationInfo.nonLocalizedLabel = appInfo.getString(Constants.JSON_COMP_INFO_NON_LOCALIZED_LABEL);
				}
				JSONArray componentMappings = jsonInstallInfo.getJSONArray(Constants.JSON_COMPONENT_MAPPINGS);
				HashMap<Integer, String> shellCompToTargetCompMap = new HashMap<Integer, String>();
				for (int i = 0; i < componentMappings.length(); i++) {
					JSONObject compMapping = componentMappings.getJSONObject(i);
					shellCompToTargetCompMap.put(compMapping.getInt(Constants.JSON_SHELL_COMPONENT_INDEX), compMapping.getString(Constants.JSON_TARGET_COMPONENT_NAME));
				}

				JSONArray jsonComponentInfoMap = jsonInstallInfo.getJSONArray(Constants.JSON_COMPONENT_INFO_MAP);
				HashMap<String, ComponentInfo> componentInfoMap = new HashMap<String, ComponentInfo>();
				for (int i = 0; i < jsonComponentInfoMap.length(); i++) {
					JSONObject jsonCompInfo = jsonComponentInfoMap.getJSONObject(i);
					String type = jsonCompInfo.getString(Constants.JSON_COMP_INFO_TYPE);
					ComponentInfo compInfo = null;

					// The type tag written by serialize picks the subclass. Only activities get
					// their extra fields back.
					if (PackageParser.ActivityInfo.class.getSimpleName().equals(type)) {
						PackageParser.ActivityInfo actCompInfo = new PackageParser.ActivityInfo();
						compInfo = actCompInfo;
						if (jsonCompInfo.has(Constants.JSON_COMP_INFO_ACTIVITY_SCREEN_ORIENTATION)) {
							actCompInfo.screenOrientation = jsonCompInfo.getInt(Constants.JSON_COMP_INFO_ACTIVITY_SCREEN_ORIENTATION);
						}
						if (jsonCompInfo.has(Constants.JSON_COMP_INFO_THEME)) {
							actCompInfo.theme = jsonCompInfo.getInt(Constants.JSON_COMP_INFO_THEME);
						}
						if (jsonCompInfo.has(Constants.JSON_COMP_INFO_FLAGS)) {
							actCompInfo.flags = jsonCompInfo.getInt(Constants.JSON_COMP_INFO_FLAGS);
						}
						if (jsonCompInfo.has(Constants.JSON_COMP_INFO_LAUNCHMODE)) {
							actCompInfo.launchMode = jsonCompInfo.getInt(Constants.JSON_COMP_INFO_LAUNCHMODE);
						}
						if (jsonCompInfo.has(Constants.JSON_COMP_INFO_UI_OPTIONS)) {
							actCompInfo.uiOptions = jsonCompInfo.getInt(Constants.JSON_COMP_INFO_UI_OPTIONS);
						}

						int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
						if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
							if (jsonCompInfo.has(Constants.JSON_COMP_INFO_PARENT_ACTIVITY_NAME)) {
								actCompInfo.parentActivityName = jsonCompInfo.getString(Constants.JSON_COMP_INFO_PARENT_ACTIVITY_NAME);
							}
						}

					} else if (ServiceInfo.class.getSimpleName().equals(type)) {
						compInfo = new ServiceInfo();
					} else if (ProviderInfo.class.getSimpleName().equals(type)) {
						compInfo = new ProviderInfo();
					} else {
						throw new RuntimeException("Unknown Component type: " + type);
					}
					// Every restored component gets the stored target package, which
					// getParentActivityIntent then uses to build its ComponentName.
					compInfo.packageName = targetPackageName;
					String targetClassname = jsonCompInfo.getString(Constants.JSON_COMP_INFO_TARGET_CLASSNAME);
					if (jsonCompInfo.has(Constants.JSON_COMP_INFO_ICON)) {
						compInfo.icon = jsonCompInfo.getInt(Constants.JSON_COMP_INFO_ICON);
					}
					if (jsonCompInfo.has(Constants.JSON_COMP_INFO_LABEL)) {
						compInfo.labelRes = jsonCompInfo.getInt(Constants.JSON_COMP_INFO_LABEL);
					}
					if (jsonCompInfo.has(Constants.JSON_COMP_INFO_NON_LOCALIZED_LABEL)) {
						compInfo.nonLocalizedLabel = jsonCompInfo.getString(Constants.JSON_COMP_INFO_NON_LOCALIZED_LABEL);
					}
					if (jsonCompInfo.has(Constants.JSON_COMP_INFO_METADATA_VALUES)) {
						JSONArray jsonMetaDatas = jsonCompInfo.getJSONArray(Constants.JSON_COMP_INFO_METADATA_VALUES);
						Bundle metadata = new Bundle();
						for (int j = 0; j < jsonMetaDatas.length(); j++) {
							JSONObject jsonMetaData = jsonMetaDatas.getJSONObject(j);
							String key = jsonMetaData.getString(Constants.JSON_COMP_INFO_METADATA_KEY);
							String value = jsonMetaData.getString(Constants.JSON_COMP_INFO_METADATA_VALUE);
							metadata.putString(key, value);
						}
						compInfo.metaData = metadata;
					}
					componentInfoMap.put(targetClassname, compInfo);
				}
				ShellManifestInfo shellInfo = null;
				if (shellManifestInfo != null) {
					shellInfo = ShellManifestInfo.deserialize(shellManifestInfo);
				}
				ShellManifestInfo.ActivationStatus status = null;
				if (activationStatus != null) {
					status = ShellManifestInfo.ActivationStatus.getStatus(activationStatus);
				}

				HashMap<Integer, String> shellAuthIndexToTargetAuthMapping = new HashMap<Integer, String>();
				JSONArray authMappings = jsonInstallInfo.getJSONArray(Constants.JSON_AUTHORITY_MAPPINGS);
				for (int i = 0; i < authMappings.length(); i++) {
					JSONObject authMapping = authMappings.getJSONObject(i);
					shellAuthIndexToTargetAuthMapping.put(authMapping.getInt(Constants.JSON_SHELL_AUTHORITY_INDEX), authMapping.getString(Constants.JSON_TARGET_AUTHORITY));
				}

				JSONArray receiverMapping = jsonInstallInfo.getJSONArray(Constants.JSON_RECEIVER_MAPPINGS);
				HashMap<String, Pair<String, ArrayList<IntentFilter>>> receiverProxyToIntentFilters =
						new HashMap<String, Pair<String, ArrayList<IntentFilter>>>();
				for (int i = 0; i < receiverMapping.length(); i++) {
					JSONObject receiverMap = receiverMapping.getJSONObject(i);
					String proxyName = receiverMap.getString(Constants.JSON_RECEIVER_PROXY_NAME);
					String targetName = receiverMap.getString(Constants.JSON_RECEIVER_TARGET_NAME);
					JSONArray intentFilterContainer = receiverMap.getJSONArray(Constants.JSON_INTENT_FILTERS);
					ArrayList<IntentFilter> intentFiltersList = new ArrayList<IntentFilter>();
					for (int j = 0; j < intentFilterContainer.length(); j++) {
						IntentFilter filter = deserializeIntentFilter(intentFilterContainer.getJSONObject(j));
						intentFiltersList.add(filter);
					}

					receiverProxyToIntentFilters.put(proxyName, Pair.create(targetName, intentFiltersList));
				}
				// Component intent filters come from the separate string, while receiver filters
				// come from this JSON. The full constructor copies both.
				return new IAPTargetMapping(context.getPackageName(), targetFiles, targetPackageName, targetApplication,
						shellCompToTargetCompMap, shellAuthIndexToTargetAuthMapping, applicationInfo, componentInfoMap,
						deserializeIntentFilters(intentFiltersArray), receiverProxyToIntentFilters, commands, shellInfo, status);
			} else {
				// Failure branch: the problem list was stored as a string, so it is tokenized
				// again before the list-based failure constructor is built.
				int reasonId = jsonInstallInfo.getInt(Constants.JSON_MAPPING_FAILURE_REASON);
				String errors = jsonInstallInfo.getString(Constants.JSON_ERROR_REASON);
				JSONArray errorsArray = new JSONArray(new JSONTokener(errors));
				ArrayList<String> errorsList = new ArrayList<String>();
				for (int i = 0; i < errorsArray.length(); i++) {
					errorsList.add(errorsArray.getString(i));
				}
				return new IAPTargetMapping(errorsList, MappingFailureReasons.getReasonById(reasonId));
			}
		} catch (JSONException ex) {
			ArrayList<String> errors = new ArrayList<String>();
			errors.add(ex.getMessage());
			return new IAPTargetMapping(errors, MappingFailureReasons.DESERIALIZATION_ERROR);
		}
	}

	/**
	 * Stores both JSON strings for the target package through the mapping content URI. A failed
	 * mapping stores its failure JSON together with "[]" for the filters.
	 */
	public void persist(Context context) {
		ContentValues cv = new ContentValues();
		cv.put(Constants.PROVIDER_TARGET_PKG_NAME, this.getTargetPackageName());
		cv.put(Constants.PROVIDER_IS_PROXY_ENV, true);
		cv.put(Constants.PROVIDER_JSON_TARGET_MAPPING, this.serialize());
		cv.put(Constants.PROVIDER_JSON_INTENT_FILTERS, this.serializeIntentFilters());
		context.getContentResolver().insert(ParserEnvironment.getInstance().CONTENT_URI_MAPPING(context), cv);
	}

	/**
	 * For a given target package name reconstruct the IAPTargetMapping information from the persistence mechanism. In case the query returns no
	 * cursor the method returns null. In case the cursor contains no row for the given package name this method throws an Illegal State Exception.
	 * 
	 * @param context
	 *            initial context
	 * @param targetPkgName
	 *            the package name of the target
	 * @return IAPTargetMapping over database
	 */
	public static IAPTargetMapping getTargetMapping(Context context, String targetPkgName) {
		// The query is expected to return its columns in the order mapping JSON, intent filters,
		// activation status, shell manifest info. deserialize takes the last two in the opposite
		// order, hence the explicit variables. The selection argument carries the package name.
		IAPTargetMapping mapping = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ParserEnvironment.getInstance().CONTENT_URI(context),
					new String[] { Constants.QUERY_TARGET_MAPPING },
					targetPkgName, null, null
					);
			if (cursor == null) {
				// no data, return null
				return null;
			}
			if (!cursor.moveToFirst()) {
				throw new IllegalStateException("Unable to find Target with packagename: " + targetPkgName);
			}
			String jsonMapping = cursor.getString(0);
			String intentFilters = cursor.getString(1);
			String activationStatus = cursor.getString(2);
			String shellManifestInfo = cursor.getString(3);
			mapping = IAPTargetMapping.deserialize(context, jsonMapping, intentFilters, shellManifestInfo, activationStatus);
		} finally {
			// The cursor is closed on every exit path, and an exception thrown while closing is
			// swallowed, so it cannot hide an earlier exception or the result.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
		return mapping;
	}

	/**
	 * Returns null for an unknown class name and for any stored entry that is not an ActivityInfo,
	 * such as services and providers.
	 */
	@Override
	public ActivityInfo getTargetActivityInfo(String targetClassname) {
		ComponentInfo info = this.componentInfoToComponents.get(targetClassname);
		if (!(info instanceof ActivityInfo)) {
			info = null;
		}
		return (ActivityInfo) info;
	}
}
