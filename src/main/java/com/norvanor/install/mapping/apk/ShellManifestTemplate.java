/*
 * Collects the placeholder components of a shell manifest one parsed component at a time and turns
 * each into a numbered slot. The add methods check that a component has a proxy type, then give it
 * an index equal to its kind's start index plus a per-kind counter. They record it in the matching
 * list and pass the class name and index on to the current ShellManifestInfo. Problems are
 * gathered as text in errors rather than thrown. serializeWithoutShellManifestInfo writes the
 * lists, authorities and permissions to JSON, and deserialize rebuilds them while replaying the
 * counters, so later adds continue from where the saved template stopped.
 */
package com.norvanor.install.mapping.apk;

import com.norvanor.ProxyClassEnums;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.Constants;
import com.norvanor.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The placeholders of one managed process of the shell. Each placeholder gets an index from the
 * start index of its proxy kind (ProxyClassEnums) plus its place among that kind, so every
 * managed process that declares the same placeholders in the same order gets the same indexes.
 * The indexes and the process's component names go to its ShellManifestInfo.
 */
public class ShellManifestTemplate {

	public static class NamedActivityInfo {
		public final String name;
		public final int index;
		public final ProxyClassEnums.ActivityProxyClassesEnum type;

		public NamedActivityInfo(String name, int index, ProxyClassEnums.ActivityProxyClassesEnum type) {
			this.name = name;
			this.index = index;
			this.type = type;
		}
	}

	/**
	 * Only this field is replaced by resetManifestInfo; the counters, lists, authorities and
	 * errors carry on from one process to the next.
	 */
	private ShellManifestInfo shellManifestInfo = new ShellManifestInfo(null);
	private final List<Pair<Integer, ProxyClassEnums.ActivityProxyClassesEnum>> anonymousActivities =
			new ArrayList<Pair<Integer, ProxyClassEnums.ActivityProxyClassesEnum>>();
	private final List<NamedActivityInfo> namedActivities = new ArrayList<NamedActivityInfo>();
	private final List<Pair<Integer, ProxyClassEnums.ServiceProxyClassesEnum>> services =
			new ArrayList<Pair<Integer, ProxyClassEnums.ServiceProxyClassesEnum>>();
	private final List<Pair<Integer, ProxyClassEnums.ProviderProxyClassesEnum>> providers =
			new ArrayList<Pair<Integer, ProxyClassEnums.ProviderProxyClassesEnum>>();
	/**
	 * Maps a provider placeholder's index to its authorities, each stored as (authority index,
	 * authority).
	 */
	private final HashMap<Integer, List<Pair<Integer, String>>> authorities =
			new HashMap<Integer, List<Pair<Integer, String>>>();
	private final Set<String> requestedPermissions = new LinkedHashSet<String>();
	/**
	 * Per-kind counters keyed by the proxy type's name, with "named " put in front for named
	 * activities, so named and anonymous activities of one type are counted separately.
	 */
	private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
	/**
	 * Runs over all providers together, not per kind: a first provider with "a;b" gets authority
	 * indexes 0 and 1, and a second with "c" gets 2.
	 */
	private int authorityCount;
	/**
	 * Each message ends with a space, so getErrors reads as one run of sentences, and any text
	 * here marks the validation as failed.
	 */
	private final StringBuilder errors = new StringBuilder();

	/** Starts the placeholder list of the given process (null for the default process) anew. */
	public void resetManifestInfo(String processName) {
		shellManifestInfo = new ShellManifestInfo(processName);
	}

	public ShellManifestInfo getShellManifestInfo() {
		return shellManifestInfo;
	}

	/** Counts one more placeholder of the kind and returns how many came before it. */
	private int next(String kind) {
		Integer count = counts.get(kind);
		// The first call for a kind stores 1 and returns 0, and the third returns 2; with a start
		// index of 10, the third placeholder of that kind gets 12.
		counts.put(kind, count == null ? 1 : count + 1);
		return count == null ? 0 : count;
	}

	private int count(String kind) {
		Integer count = counts.get(kind);
		return count == null ? 0 : count;
	}

	private void notAPlaceholder(String kind, String name) {
		errors.append("The ").append(kind).append(" ").append(name).append(" of the managed process ")
				.append(shellManifestInfo.getPlaceholderProcessName())
				.append(" is not a placeholder: its class must be a proxy class or a subclass of one. ");
	}

	public void addActivity(PackageParser.Activity activity) {
		// A component without a proxy type is reported but not counted, so it takes no index and
		// the next placeholder of its kind keeps its number.
		if (activity.proxyType == null) {
			notAPlaceholder("activity", activity.info.name);
			return;
		}
		// A meta-data entry on the activity makes it a named placeholder; without meta-data, or
		// without that key, the activity is anonymous.
		String named = activity.metaData == null ? null
				: activity.metaData.getString(Constants.ACTIVITY_META_DATA_NAMED_PLACEHOLDER);
		int index;
		if (named != null) {
			// Duplicate names are checked across all proxy types. The second declaration is
			// reported and takes no index, while the first keeps its slot.
			for (NamedActivityInfo info : namedActivities) {
				if (info.name.equals(named)) {
					errors.append("The named placeholder ").append(named).append(" is declared twice. ");
					return;
				}
			}
			index = activity.proxyType.getNamedStartIndex() + next("named " + activity.proxyType.getName());
			namedActivities.add(new NamedActivityInfo(named, index, activity.proxyType));
		} else {
			index = activity.proxyType.getAnonymousStartIndex() + next(activity.proxyType.getName());
			anonymousActivities.add(Pair.create(index, activity.proxyType));
		}
		// Reached for both named and anonymous activities, so the process info learns every
		// accepted activity together with its index.
		shellManifestInfo.addComponent(activity.info.name, index);
	}

	public void addService(PackageParser.Service service) {
		if (service.proxyType == null) {
			notAPlaceholder("service", service.info.name);
			return;
		}
		int index = service.proxyType.getStartIndex() + next(service.proxyType.getName());
		services.add(Pair.create(index, service.proxyType));
		shellManifestInfo.addComponent(service.info.name, index);
	}

	public void addProvider(PackageParser.Provider provider) {
		if (provider.proxyType == null) {
			notAPlaceholder("provider", provider.info.name);
			return;
		}
		// Checked before counting, so a provider without authorities neither takes an index nor
		// appears in the process info.
		if (provider.info.authority == null || provider.info.authority.length() == 0) {
			errors.append("The placeholder provider ").append(provider.info.name).append(" has no authorities. ");
			return;
		}
		int index = provider.proxyType.getStartIndex() + next(provider.proxyType.getName());
		providers.add(Pair.create(index, provider.proxyType));
		shellManifestInfo.addComponent(provider.info.name, index);
		List<Pair<Integer, String>> providerAuthorities = new ArrayList<Pair<Integer, String>>();
		// Authorities are separated by ';' as in the manifest. Each one gets its own index and is
		// also passed to the process info.
		for (String authority : provider.info.authority.split(";")) {
			int authorityIndex = authorityCount++;
			providerAuthorities.add(Pair.create(authorityIndex, authority));
			shellManifestInfo.addAuthority(authority, authorityIndex);
		}
		authorities.put(index, providerAuthorities);
	}

	/** Receivers need no placeholder of their own: they are registered at run time. */
	public void addReceiver(PackageParser.Receiver receiver) {
		// Receivers are only validated: one with a proxy type takes no index and is not passed to
		// the process info.
		if (receiver.proxyType == null) {
			notAPlaceholder("receiver", receiver.info.name);
		}
	}

	public void addRequestedPermission(String permission) {
		// The LinkedHashSet drops duplicates and keeps the first-declared order, which is also the
		// order written to JSON.
		requestedPermissions.add(permission);
	}

	public Set<String> getRequestedPermissions() {
		return Collections.unmodifiableSet(requestedPermissions);
	}

	public boolean isValidationFailed() {
		return errors.length() != 0;
	}

	public String getErrors() {
		return errors.toString();
	}

	public List<Pair<Integer, ProxyClassEnums.ActivityProxyClassesEnum>> getAnonymousActivityMetadata() {
		return Collections.unmodifiableList(anonymousActivities);
	}

	public List<NamedActivityInfo> getNamedActivityMetadata() {
		return Collections.unmodifiableList(namedActivities);
	}

	public List<Pair<Integer, ProxyClassEnums.ServiceProxyClassesEnum>> getServiceMetadata() {
		return Collections.unmodifiableList(services);
	}

	public List<Pair<Integer, ProxyClassEnums.ProviderProxyClassesEnum>> getProviderMetadata() {
		return Collections.unmodifiableList(providers);
	}

	/** The authorities of the provider placeholder with the given index, as (index, authority). */
	public List<Pair<Integer, String>> getAuthoritiesMetadata(Integer providerIndex) {
		List<Pair<Integer, String>> list = authorities.get(providerIndex);
		// An index with no stored authorities, including one never used, gives an empty list
		// instead of null.
		return list == null ? Collections.<Pair<Integer, String>>emptyList() : Collections.unmodifiableList(list);
	}

	public int getAnonymousActivityProxyCount(ProxyClassEnums.ActivityProxyClassesEnum type) {
		return count(type.getName());
	}

	public Integer getNamedActivityProxyCount(ProxyClassEnums.ActivityProxyClassesEnum type) {
		return count("named " + type.getName());
	}

	public int getAnonymousServiceProxyCount(ProxyClassEnums.ServiceProxyClassesEnum type) {
		return count(type.getName());
	}

	public int getAnonymousProviderProxyCount(ProxyClassEnums.ProviderProxyClassesEnum type) {
		return count(type.getName());
	}

	/** The placeholder kinds, indexes, authorities and permissions, without the process's names. */
	public String serializeWithoutShellManifestInfo() {
		try {
			JSONObject json = new JSONObject();
			JSONArray activities = new JSONArray();
			for (Pair<Integer, ProxyClassEnums.ActivityProxyClassesEnum> activity : anonymousActivities) {
				// Types are written by enum constant name and read back with valueOf, so renaming
				// a constant makes templates saved earlier fail to load.
				activities.put(new JSONObject().put("index", activity.getLeft()).put("type", activity.getRight().name()));
			}
			json.put("activities", activities);
			JSONArray named = new JSONArray();
			for (NamedActivityInfo activity : namedActivities) {
				named.put(new JSONObject().put("index", activity.index).put("type", activity.type.name())
						.put("name", activity.name));
			}
			json.put("namedActivities", named);
			JSONArray serviceArray = new JSONArray();
			for (Pair<Integer, ProxyClassEnums.ServiceProxyClassesEnum> service : services) {
				serviceArray.put(new JSONObject().put("index", service.getLeft()).put("type", service.getRight().name()));
			}
			json.put("services", serviceArray);
			JSONArray providerArray = new JSONArray();
			for (Pair<Integer, ProxyClassEnums.ProviderProxyClassesEnum> provider : providers) {
				JSONArray auths = new JSONArray();
				// Authorities are nested inside their provider and looked up by the provider's
				// index, so the saved JSON keeps the index-to-authority link.
				for (Pair<Integer, String> authority : getAuthoritiesMetadata(provider.getLeft())) {
					auths.put(new JSONObject().put("index", authority.getLeft()).put("authority", authority.getRight()));
				}
				providerArray.put(new JSONObject().put("index", provider.getLeft()).put("type", provider.getRight().name())
						.put("authorities", auths));
			}
			json.put("providers", providerArray);
			json.put("permissions", new JSONArray(requestedPermissions));
			return json.toString();
		} catch (JSONException ex) {
			// Wrapped as unchecked, so callers need no JSONException handling.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/** Reads what serializeWithoutShellManifestInfo wrote; "{}" gives an empty template. */
	public static ShellManifestTemplate deserialize(String serialized) {
		ShellManifestTemplate template = new ShellManifestTemplate();
		try {
			// Each top-level array is optional, and a missing one is read as empty; only the
			// authorities array inside each provider is required.
			JSONObject json = new JSONObject(new JSONTokener(serialized));
			JSONArray array = json.optJSONArray("activities");
			for (int i = 0; array != null && i < array.length(); i++) {
				ProxyClassEnums.ActivityProxyClassesEnum type =
						ProxyClassEnums.ActivityProxyClassesEnum.valueOf(array.getJSONObject(i).getString("type"));
				template.anonymousActivities.add(Pair.create(array.getJSONObject(i).getInt("index"), type));
				// Replaying next() for each entry brings every counter back to the number of saved
				// entries of its kind, so a later add gets the same index it would have had if all
				// entries had been added here.
				template.next(type.getName());
			}
			array = json.optJSONArray("namedActivities");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject named = array.getJSONObject(i);
				ProxyClassEnums.ActivityProxyClassesEnum type =
						ProxyClassEnums.ActivityProxyClassesEnum.valueOf(named.getString("type"));
				template.namedActivities.add(new NamedActivityInfo(named.getString("name"), named.getInt("index"), type));
				template.next("named " + type.getName());
			}
			array = json.optJSONArray("services");
			for (int i = 0; array != null && i < array.length(); i++) {
				ProxyClassEnums.ServiceProxyClassesEnum type =
						ProxyClassEnums.ServiceProxyClassesEnum.valueOf(array.getJSONObject(i).getString("type"));
				template.services.add(Pair.create(array.getJSONObject(i).getInt("index"), type));
				template.next(type.getName());
			}
			array = json.optJSONArray("providers");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject provider = array.getJSONObject(i);
				ProxyClassEnums.ProviderProxyClassesEnum type =
						ProxyClassEnums.ProviderProxyClassesEnum.valueOf(provider.getString("type"));
				int index = provider.getInt("index");
				template.providers.add(Pair.create(index, type));
				template.next(type.getName());
				List<Pair<Integer, String>> auths = new ArrayList<Pair<Integer, String>>();
				JSONArray jsonAuths = provider.getJSONArray("authorities");
				for (int j = 0; j < jsonAuths.length(); j++) {
					auths.add(Pair.create(jsonAuths.getJSONObject(j).getInt("index"),
							jsonAuths.getJSONObject(j).getString("authority")));
					// Counted so that a later addProvider numbers new authorities after the saved
					// ones.
					template.authorityCount++;
				}
				template.authorities.put(index, auths);
			}
			array = json.optJSONArray("permissions");
			for (int i = 0; array != null && i < array.length(); i++) {
				template.requestedPermissions.add(array.getString(i));
			}
			return template;
		} catch (JSONException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}
}
