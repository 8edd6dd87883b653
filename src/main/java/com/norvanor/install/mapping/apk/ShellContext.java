/*
 * Builds and holds per-process shell placeholder data derived from a parsed shell package. The
 * static initialize method reads boolean application metadata whose keys start with
 * Constants.APP_META_DATA_MANAGED to decide which processes are managed. It files each activity,
 * provider, receiver and service of those processes into a ShellManifestTemplate, cross-checks the
 * templates against the first one, and throws with all collected errors if they disagree. The
 * resulting ShellManifestInfo objects are keyed by placeholder process name, and the first
 * template is kept as the shared template. persist writes both, plus the manual XML decompression
 * flag, to a content provider as JSON.
 */
package com.norvanor.install.mapping.apk;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.norvanor.ProxyClassEnums;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.Constants;
import com.norvanor.util.Pair;
import com.norvanor.util.ParserEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * This class contains shell metadata that is valid across multiple target IAPs.
 */
public class ShellContext {
	/**
	 * Keyed by each info's placeholder process name, so a later info with the same name replaces
	 * an earlier one; its key set is what callers see as the managed process names.
	 */
	private HashMap<String, ShellManifestInfo> processNameToShellInfo	= new HashMap<String, ShellManifestInfo>();
	/**
	 * Template shared by all processes; initialize passes the first validated template, or an
	 * empty one when no process had components.
	 */
	private final ShellManifestTemplate template;
    /**
     * Records whether manual XML decompression was needed to parse the shell; parseIAP applies the
     * same flag when parsing targets.
     */
    private final boolean decompressXML;

	/**
	 * Both arguments must be non-null; the list may be empty, which gives a context with no
	 * managed processes.
	 */
	public ShellContext(ArrayList<ShellManifestInfo> shellManifestList, ShellManifestTemplate template, boolean decompressXML) {
		if(shellManifestList == null || template == null)
		{
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
        this.template = template;
        this.decompressXML = decompressXML;
        for (ShellManifestInfo info : shellManifestList) {
            processNameToShellInfo.put(info.getPlaceholderProcessName(), info);
        }
	}

	/**
     * This Method intializes a ShellContext based on the one PackageParser.Package object.
     *
	 * @param pkg  That contains the relevant info for the shell.
	 * @return  An initialized ShellContext.
	 */
	public static ShellContext initialize(PackageParser.Package pkg, boolean manualXMLDecompression) {
		if(pkg == null)
		{
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		ApplicationInfo ai = pkg.applicationInfo;
		if(ai==null)
		{
			throw new IllegalStateException("No ApplicationInformation found.");
		}

        // Maps a process name to its template; the null key comes from a metadata key equal to the
        // prefix itself and is matched only by components whose processName is null.
        HashMap<String, ShellManifestTemplate> processNamesToTemplates = new HashMap<String, ShellManifestTemplate>();
		if (pkg.applicationInfo.metaData != null) {
			for (String metadata : pkg.applicationInfo.metaData.keySet()) {
				if (metadata == null) {
					continue;
				}
				// Only keys whose value is boolean true count, compared without regard to case;
				// the exact key maps to the null process, and a longer key with the prefix maps to
				// a named process.
				if (metadata.equalsIgnoreCase(Constants.APP_META_DATA_MANAGED)  && pkg.applicationInfo.metaData.getBoolean(metadata, false)) {
					ShellManifestTemplate shellInfo = new ShellManifestTemplate();
					shellInfo.resetManifestInfo(null);
					processNamesToTemplates.put(null, shellInfo);
				} else if (metadata.toUpperCase().startsWith(Constants.APP_META_DATA_MANAGED.toUpperCase()) && pkg.applicationInfo.metaData.getBoolean(metadata, false)) {
					// Drops the prefix plus one separator character. For example,
					// "com.norvanor.Managed:remote" yields "remote". Reaching here means the
					// key is longer than the prefix, so the substring is in range but may be
					// empty.
					String processName = metadata.substring(Constants.APP_META_DATA_MANAGED.length() + 1);
					ShellManifestTemplate shellInfo = new ShellManifestTemplate();
					shellInfo.resetManifestInfo(processName);
					processNamesToTemplates.put(processName, shellInfo);
				}
			}
		}

        // Collects each managed process name once, in the order its first component is seen; a
        // process with a template but no components never enters this list, so it is never
        // validated, yet it still produces a ShellManifestInfo below.
        ArrayList<String> processNames = new ArrayList<String>();
		if(pkg.activities != null) {
			for (PackageParser.Activity activityInfo : pkg.activities) {
				// Components in unmanaged processes get a null template and are ignored.
				ShellManifestTemplate template = getShellManifestTemplate(activityInfo.info.processName, processNamesToTemplates, processNames);
				if (template != null) {
					template.addActivity(activityInfo);
				}
			}
		}

		if(pkg.providers != null) {
			for (PackageParser.Provider provInfo : pkg.providers) {
				ShellManifestTemplate template = getShellManifestTemplate(provInfo.info.processName, processNamesToTemplates, processNames);
				if (template != null) {
					template.addProvider(provInfo);
				}
			}
		}

		if (pkg.receivers != null) {
			for (PackageParser.Receiver receiverInfo : pkg.receivers)  {
				ShellManifestTemplate template = getShellManifestTemplate(receiverInfo.info.processName, processNamesToTemplates, processNames);
				if (template != null) {
					template.addReceiver(receiverInfo);
				}
			}
		}

		if (pkg.services != null) {
			for (PackageParser.Service serviceInfo : pkg.services) {
				ShellManifestTemplate template = getShellManifestTemplate(serviceInfo.info.processName,processNamesToTemplates, processNames);
				if (template != null) {
					template.addService(serviceInfo);
				}
			}
		}

        // firstTemplate and firstProcess hold the reference process that each later process is
        // compared with; authoritiesCount starts at -1, meaning not yet set.
        ShellManifestTemplate firstTemplate = null;
        int authoritiesCount = -1;
        String firstProcess = null;
        StringBuilder validationErrors = new StringBuilder();
        HashSet<String> templateNamedPlaceholders = new HashSet<String>();
		// Errors from all processes are appended rather than thrown at once, so one exception
		// reports every mismatch.
		for (String processName : processNames) {
			ShellManifestTemplate template = processNamesToTemplates.get(processName);
			if (template.isValidationFailed()) {
                validationErrors.append(template.getErrors());
			}
            // Each validated template receives every permission the package requests.
            for (String permission : pkg.requestedPermissions) {
                template.addRequestedPermission(permission);
            }

			if (firstTemplate == null) {
				firstTemplate = template;
                firstProcess = processName;
                // The first process's named placeholder names become the reference set for the
                // name check below.
                for (ShellManifestTemplate.NamedActivityInfo activityMetadata : firstTemplate.getNamedActivityMetadata()) {
                    templateNamedPlaceholders.add(activityMetadata.name);
                }
			} else {
				// Validate the Anonymous placeholders.
				for (ProxyClassEnums.ActivityProxyClassesEnum value : ProxyClassEnums.ActivityProxyClassesEnum.values()) {
					// Counts are compared per proxy class enum value; for example, 3 of one kind
					// in the first process against 2 in another adds one message naming both
					// processes.
					if (firstTemplate.getAnonymousActivityProxyCount(value) != template.getAnonymousActivityProxyCount(value)) {
						validationErrors.append("The package: " + pkg.packageName + " contains Target placeholders with inconsistent numbers of " +
										"Activities. Process: " + firstProcess + " has " + firstTemplate.getAnonymousActivityProxyCount(value) +
										" " + value.getName() + " Activities while Process: " + processName + " has "
										+ template.getAnonymousActivityProxyCount(value) + ". ");

					}
				}

				// Validate the Named placeholders are the same
				for (ProxyClassEnums.ActivityProxyClassesEnum value : ProxyClassEnums.ActivityProxyClassesEnum.values()) {
					// The unboxed values are compared because the method returns objects, for
					// which != would compare identities.
					if (firstTemplate.getNamedActivityProxyCount(value).intValue() != template.getNamedActivityProxyCount(value).intValue()) {
						validationErrors.append("The package: " + pkg.packageName + " contains Target placeholders with inconsistent numbers of " +
										" named placeholder Activities. Process: " + firstProcess + " has " + firstTemplate.getNamedActivityProxyCount(value) +
										" " + value.getName() + " named placeholder Activities while Process: " + processName + " has "
										+ template.getNamedActivityProxyCount(value) + ". ");
					}
				}
				// Verify that all processes define the same named placeholders.
                for (ShellManifestTemplate.NamedActivityInfo activityMetadata : template.getNamedActivityMetadata()) {
                    // Only names in this process that are missing from the first process are
                    // reported here.
                    if (!templateNamedPlaceholders.contains(activityMetadata.name)) {
                        validationErrors.append("The package: " + pkg.packageName + " contains Target named placeholders with different names. Process: " + processName 
                                        + " has named placeholder " + activityMetadata.name + " that is not defined in process: " + firstProcess + ". ");
                    }
                }
				// Provider: Verify there are the same number of providers and that each has the same number of authorities. 
				for (ProxyClassEnums.ProviderProxyClassesEnum value : ProxyClassEnums.ProviderProxyClassesEnum.values()) {
					if (firstTemplate.getAnonymousProviderProxyCount(value) != template.getAnonymousProviderProxyCount(value)) {
						validationErrors.append("The package: " + pkg.packageName + " contains Target placeholders with inconsistent numbers of " +
										"Providers. Process: " + firstProcess + " has " + firstTemplate.getAnonymousProviderProxyCount(value) +
										" " + value.getName() + " Providers while Process: " + processName + " has "
										+ template.getAnonymousProviderProxyCount(value) + ". ");

					}
				}
				for (ProxyClassEnums.ServiceProxyClassesEnum value : ProxyClassEnums.ServiceProxyClassesEnum.values()) {
					if (firstTemplate.getAnonymousServiceProxyCount(value) != template.getAnonymousServiceProxyCount(value)) {
						validationErrors.append("The package: " + pkg.packageName + " contains Target placeholders with inconsistent numbers of " +
										"Services. Process: " + firstProcess + " has " + firstTemplate.getAnonymousServiceProxyCount(value) +
										" " + value.getName() + " Services while Process: " + processName + " has "
										+ template.getAnonymousServiceProxyCount(value) + ". ");

					}
				}
			}

			// authoritiesCount is fixed by the first provider seen in any process, so every
			// provider everywhere must match it; for example, a first provider with 2 authorities
			// makes a later one with 3 an error.
			for (Pair<Integer, ProxyClassEnums.ProviderProxyClassesEnum> metadata : template.getProviderMetadata()) {
				if (authoritiesCount < 0) {
					authoritiesCount = template.getAuthoritiesMetadata(metadata.getLeft()).size();
				}
				if (authoritiesCount != template.getAuthoritiesMetadata(metadata.getLeft()).size()) {
					validationErrors.append("The package: " + pkg.packageName + " contains Target placeholders with inconsistent numbers of " +
									"Provider authorities. Each Provider should have " + authoritiesCount +
									" authorities but a provider has " + template.getAuthoritiesMetadata(metadata.getLeft()).size() + 
									".");
				}
			}
		}
		// Any collected error aborts with IllegalArgumentException, so no partial context is
		// returned.
		if (validationErrors.length() != 0) {
			throw new IllegalArgumentException(validationErrors.toString());
		}
        ArrayList<ShellManifestInfo> shellManifestList = new ArrayList<ShellManifestInfo>();
        // Built from every template in the map, including ones whose process had no components.
        for (ShellManifestTemplate template : processNamesToTemplates.values()) {
            shellManifestList.add(template.getShellManifestInfo());
        }
        // With no managed components, a fresh empty template is used so that the constructor's
        // non-null check still passes.
        if (firstTemplate == null) {
            firstTemplate = new ShellManifestTemplate();
        }
        return new ShellContext(shellManifestList, firstTemplate, manualXMLDecompression);
	}

	public ShellManifestTemplate getTemplate() {
		return template;
	}

    /**
     * Checks if a component's process name should be included in the shell manifest.
     *
     * @param processName The component process name.
     * @param templateMap the template map we are processing.
     * @param processNames the process names.
     * @return The template for the process naName.
     */
	private static ShellManifestTemplate getShellManifestTemplate(String processName, HashMap<String, ShellManifestTemplate> templateMap, ArrayList<String> processNames) {
        // A process is recorded the first time it has a template; the contains check keeps the
        // list free of duplicates.
        ShellManifestTemplate template = templateMap.get(processName);
		if(template != null && !processNames.contains(processName)) {
			processNames.add(processName);
		}
		return template;
	}

	public Set<String> getManagedProcessNames() {
		// Read-only view backed by the map, so callers cannot add or remove process names through
		// it.
		return Collections.unmodifiableSet(this.processNameToShellInfo.keySet());
	}

	/**
	 * Returns null for a name that is not managed; null itself is the key of the default managed
	 * process when present.
	 */
	public ShellManifestInfo getShellManifestInfo(String processName) {
		return this.processNameToShellInfo.get(processName);
	}

	public ArrayList<ShellManifestInfo> getShellManifestInfos() {
		// Returns a new list that callers may change without affecting this context; its order
		// follows HashMap iteration.
		return new ArrayList<ShellManifestInfo>(this.processNameToShellInfo.values());
	}

    public String serializeWithoutTemplate() {
        // Only the per-process infos go into this JSON array; persist writes the template
        // separately.
        JSONArray shellManifestInfo = new JSONArray();
        for (ShellManifestInfo info : processNameToShellInfo.values()) {
            shellManifestInfo.put(info.serialize());
        }
        return shellManifestInfo.toString();
    }

    /**
     * Persists the shell metadata through the shell context content provider.
     * @param context the context
     */
    public void persist(Context context) {
        ContentValues cv = new ContentValues();
        // The proxy environment flag is always stored as true alongside the serialized data.
        cv.put(Constants.PROVIDER_IS_PROXY_ENV, true);
        cv.put(Constants.PROVIDER_JSON_SHELL_MANIFEST_INFOS, this.serializeWithoutTemplate());
        cv.put(Constants.PROVIDER_JSON_SHELL_MANIFEST_TEMPLATE, this.template.serializeWithoutShellManifestInfo());
        cv.put(Constants.PROVIDER_JSON_SHELL_MANIFEST_MANUAL_XML_DECOMPRESS, decompressXML);
        // The content URI comes from the ParserEnvironment singleton for this context, and the Uri
        // returned by insert is ignored.
        context.getContentResolver().insert(ParserEnvironment.getInstance().CONTENT_URI_SHELL_CONTEXT(context), cv);
    }

    public boolean isDecompressXML() {
        return decompressXML;
    }
}
