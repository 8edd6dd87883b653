package com.norvanor.install;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.norvanor.IASContextWrapper;
import com.norvanor.ProxyEnvironment;
import com.norvanor.abs.FragmentationManager;
import com.norvanor.install.mapping.TargetFiles;
import com.norvanor.install.mapping.apk.IAPTargetMapping;
import com.norvanor.install.mapping.apk.ShellManifestInfo;
import com.norvanor.util.Constants;
import com.norvanor.util.EqualsUtil;
import com.norvanor.util.MessagingUtil;
import com.norvanor.util.Pair;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The IASInstallProvider class is responsible for registering
 * the target mappings in the SharedPreferences and responding
 * to queries about them.
 */
public abstract class IASInstallProvider extends ContentProvider {
	
	
	/*
	 * INSTALL UTIL Methods
	 * 		Convenince methods designed to improve the ease of use and readability of things happening behind
	 * 		the scene.
	 */
	public static String AUTHORITY(Context c) {
		// Authority is the package name plus ".iasinstallprovider". For example, package a.b gives
		// a.b.iasinstallprovider.
		if (c instanceof IASContextWrapper) {
			return ((IASContextWrapper) c).getPackageNameSuper() + ".iasinstallprovider";
		}
		
		return c.getPackageName() + ".iasinstallprovider";
	}

	/**
	 * For writes only the last path segment matters, since update dispatches on it. query()
	 * ignores the uri.
	 */
	public static Uri CONTENT_URI(final Context c) {
		return Uri.parse("content://" + AUTHORITY(c) + "/query");
	}
	
	public static Uri CONTENT_URI_MAPPING(final Context c) {
		return Uri.parse("content://" + AUTHORITY(c) + "/mapping");
	}
	
	public static Uri CONTENT_URI_SHELL_CONTEXT(final Context c) {
		return Uri.parse("content://" + AUTHORITY(c) + "/shellContext");
	}
	
	public static Uri CONTENT_URI_ACTIVATION(final Context c) {
		return Uri.parse("content://" + AUTHORITY(c) + "/activation");
	}
	
	public static Uri CONTENT_URI_CACHE_SETTINGS(final Context c) {
		return Uri.parse("content://" + AUTHORITY(c) + "/cacheSettings");
	}
	
	public static Uri CONTENT_URI_FREE_CACHE(final Context c) {
		return Uri.parse("content://" + AUTHORITY(c) + "/freeCache");
	}
	public static Uri CONTENT_URI_CLEAR_CACHE(final Context c) {
		return Uri.parse("content://" + AUTHORITY(c) + "/clearCache");
	}
	
	public static final String COLUMN_TARGET_MAPPING = "TARGET_MAPPING";
	public static final String COLUMN_INTENT_FILTERS = "INTENT_FILTERS";
	public static final String COLUMN_ACTIVATION_STATUS = "ACTIVATION_STATUS";
	public static final String COLUMN_SHELL_PLACEHOLDER_INFO = "SHELL_PLACEHOLDER_INFO";
	public static final String COLUMN_SHELL_PLACEHOLDER_ARRAY = "SHELL_PLACEHOLDER_ARRAY";
	public static final String COLUMN_SHELL_TEMPLATE = "SHELL_TEMPLATE";
	public static final String COLUMN_SHELL_DECOMPRESS_XML = "SHELL_DECOMPRESS_XML";
	public static final String COLUMN_CACHE_SIZE = "CACHE_SIZE";
	
	public static final String COLUMN_INTENT_TARGET = "IntentTarget";
	public static final String COLUMN_INTENT_MATCH_RESULT = "IntentMatchResult";

	
	/**
	 * Per-target keys are the prefix plus the package name. Per-process keys are the prefix plus
	 * the process name.
	 */
	public static final String INSIGHT_TARGET_LIST_KEY = "com.norvanor.target.list";
	public static final String INSIGHT_TARGET_MAPPING_KEY = "com.norvanor.target.mapping.";
	public static final String INSIGHT_INTENT_FILTERS_KEY = "com.norvanor.intent-filters.";
	public static final String INSIGHT_ACTIVATION_KEY = "com.norvanor.activation.";
	public static final String INSIGHT_SHELL_PLACEHOLDER_KEY = "com.norvanor.placeholder.";
	public static final String INSIGHT_SHELL_MANAGED_PROC_LIST = "com.norvanor.managedproc.list";
	public static final String INSIGHT_SHELL_TEMPLATE_KEY = "com.norvanor.template";
	public static final String INSIGHT_CACHE_SIZE = "com.norvanor.cacheSize";
	public static final String INSIGHT_SHELL_MANUAL_XML_DECOMPRESS = "com.norvanor.manual.xml.decompress";
	public static final String INSIGHT_SCHEMA_VERSION = "com.norvanor.schema.version";
	/**
	 * Raising this makes the next SHELL_CONTEXT query clear the cache and stored shell context
	 * written under a lower version.
	 */
	public static final int SCHEMA_VERSION = 2;
	
	private static String CLEAR_INTENT_FILTERS = "CLEAR_INTENT_FILTERS";
	
	
	/*
	 * CONTENTPROVIDER METHODS
	 * 		
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalStateException("This provider does not support deletion.");
	}
	@Override
	public String getType(Uri uri) {
		return null;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns the uri from the handler; no row id is appended.
		return update(uri, values);
	}
	
	/**
	 * Single write path for insert() and update(). The last path segment picks the handler.
	 * Holding lock serializes these preference read-modify-write sequences with query() and the
	 * in-memory intentFilters map.
	 */
	private Uri update(Uri uri, ContentValues values) {
		synchronized (lock) {
			if ("mapping".equals(uri.getLastPathSegment())) {
				uri = handleTargetMapping(uri, values);
			} else if ("activation".equals(uri.getLastPathSegment())) {
				uri = handleActivation(uri, values);
			} else if ("shellContext".equals(uri.getLastPathSegment())) {
				handleShellContext(values);
			} else if ("cacheSettings".equals(uri.getLastPathSegment())) {
				handleCacheSettings(values);
			} else if ("freeCache".equals(uri.getLastPathSegment())) {
				handleFreeCache(values);
			} else if ("clearCache".equals(uri.getLastPathSegment())) {
				handleClearCache();
			} else {
				throw new IllegalArgumentException("Failed to recognize the uri.");
			}
			
			return uri;
		}
	}
	

	
	private void killProcess(String processName) {
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
		
		// Every running process with exactly this name is killed. Process.killProcess only affects
		// processes this app is allowed to kill.
		for (ActivityManager.RunningAppProcessInfo procInfo : appList) {
			if (processName == procInfo.processName || (processName != null && processName.equals(procInfo.processName))) {
				Log.i(IASInstallProvider.class.getSimpleName(), "Clearing the apk cache. Stopping process: " + procInfo.processName + ".");
				android.os.Process.killProcess(procInfo.pid);
			}
		}
	}
	
	/**
	 * Children are removed before the directory, because File.delete fails on a non-empty
	 * directory. Failures are reported and the walk continues.
	 */
	private void recursiveDelete(final File fileOrFolder) {
		if (fileOrFolder.isFile()) {
			if (!fileOrFolder.delete()) {
				MessagingUtil.error(getContext(), "Failed to delete dex file: " + fileOrFolder.getAbsolutePath() + ". Action peformed while attempting to clear up space in the cache.");
			}
		} else {
			for (File file : fileOrFolder.listFiles()) {
				recursiveDelete(file);
			}
			
			if (!fileOrFolder.delete()) {
				MessagingUtil.error(getContext(), "Failed to delete dex directory: " + fileOrFolder.getAbsolutePath() + ". Action peformed while attempting to clear up space in the cache.");
			}
		}
	}
	
	/**
	 * Wipes every registered target: stops its bound process, deletes its files and dex cache, and
	 * drops its keys. Every managed placeholder is then reset to AVAILABLE.
	 */
	private void handleClearCache() {
		SharedPreferences sharedPreferences = ProxyEnvironment.getSharedPreference(getContext());
		String targetList = sharedPreferences.getString(INSIGHT_TARGET_LIST_KEY, new JSONArray().toString());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		
		
		try {
			JSONArray jsonTargetList = new JSONArray(new JSONTokener(targetList));
			
			for (int i = 0; i < jsonTargetList.length(); i++) {
				String target = jsonTargetList.getString(i);
				String targetMapping = sharedPreferences.getString(INSIGHT_TARGET_MAPPING_KEY + target, null);
				Pair<TargetFiles, String> fileAndPackageName = IAPTargetMapping.deserializeFileAndPackageName(targetMapping);
				
				if (fileAndPackageName != null) {
					
					// The process bound to this target is stopped before its files are deleted.
					String activeProcessName = getProcessNameIfActivated(sharedPreferences, fileAndPackageName.getRight());
					
					if (activeProcessName != null) {
						killProcess(activeProcessName);
					}
					
					
					// Each existing file is deleted first, then its whole parent directory. A
					// later file in the same directory may already be gone, which is why exists()
					// is checked.
					ArrayList<File> targetFiles = new ArrayList<File>();
					for (String targetFile : fileAndPackageName.getLeft().getAllFiles()) {
						targetFiles.add(new File(targetFile));
					}
					for (File targetFile : targetFiles) {
						if (targetFile.exists()) {
							File parentDir = new File(targetFile.getParent());
							
							if (targetFile.delete()) {
								recursiveDelete(parentDir);
							} else {
								MessagingUtil.error(getContext(), "Failed to delete file: " + targetFile.getAbsolutePath() + ". Action peformed while attempting to clear up space in the cache.");
							}
						}
					}
	
		            File dexDir = FragmentationManager.getInstance(getContext()).getDexCacheDirectory(getContext());
		            File packageDexDir = new File(dexDir, fileAndPackageName.getRight());
	
		            if (packageDexDir.exists()) {
		            	recursiveDelete(packageDexDir);
		            }
		            
		            editor.remove(INSIGHT_TARGET_MAPPING_KEY + target);
		            editor.remove(INSIGHT_INTENT_FILTERS_KEY + target);
				}
			}
			
			
			// The list is emptied even for entries whose mapping failed to deserialize. Their
			// preference keys are not removed here.
			editor.putString(INSIGHT_TARGET_LIST_KEY, new JSONArray().toString());
			
			String managedProcArray = sharedPreferences.getString(INSIGHT_SHELL_MANAGED_PROC_LIST, null);
			if (managedProcArray != null) {
				JSONArray jsonManagedProcArray = new JSONArray(new JSONTokener(managedProcArray));
				for (int i = 0; i < jsonManagedProcArray.length(); i++) {
					if (sharedPreferences.contains(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i))) {
						String activationInfo = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i), null);
						JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(activationInfo));
						// The target is set to "" rather than removed, so later
						// getString("target") on this record still finds the key.
						jsonActivationInfo.put(Constants.JSON_ACTIVATION_TARGET, "");
						jsonActivationInfo.put(Constants.JSON_ACTIVATION_STATUS, ShellManifestInfo.ActivationStatus.AVAILABLE.getName());
						
						editor.putString(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i), jsonActivationInfo.toString());
					}
				}
			}
			// All preference edits land in one commit. A JSONException earlier leaves preferences
			// unchanged, though files may already be deleted.
			editor.commit();
			intentFilters.clear();
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Returns the first managed process whose activation record targets this package, whatever its
	 * status. Returns null if there is none or no managed list.
	 */
	private String getProcessNameIfActivated(SharedPreferences sharedPreferences, String packageName) {
		String managedProcArray = sharedPreferences.getString(INSIGHT_SHELL_MANAGED_PROC_LIST, null);
		if (managedProcArray != null) {
			try {
				JSONArray jsonManagedProcArray = new JSONArray(new JSONTokener(managedProcArray));
				for (int i = 0; i < jsonManagedProcArray.length(); i++) {
					if (sharedPreferences.contains(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i))) {
						String activationInfo = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i), null);
						JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(activationInfo));
						if (EqualsUtil.isEquals(packageName, jsonActivationInfo.getString(Constants.JSON_ACTIVATION_TARGET))) {
							return jsonManagedProcArray.getString(i);
						}
					}
				}
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		
		return null;
	}
	
	/**
	 * Frees space by deleting whole apk and dex directories of unbound targets, oldest first. It
	 * stops once the deleted size reaches cacheSizeToFree, in the same unit as countFileSizes. A
	 * missing value fails on unboxing with NullPointerException.
	 */
	private void handleFreeCache(ContentValues values) {
		long cacheSizeToFree = values.getAsLong(Constants.PROVIDER_JSON_CACHE_SIZE_TO_FREE);
		

		SharedPreferences sharedPreferences = ProxyEnvironment.getSharedPreference(getContext());
		String targetList = sharedPreferences.getString(INSIGHT_TARGET_LIST_KEY, new JSONArray().toString());
		
		try {
			JSONArray jsonTargetList = new JSONArray(new JSONTokener(targetList));
			
			
			HashSet<String> deletedFiles = new HashSet<String>();
			ArrayList<Pair<File, String>> filesAndPackageNames = new ArrayList<Pair<File, String>>();
			for (int i = 0; i < jsonTargetList.length(); i++) {
				String target = jsonTargetList.getString(i);
				Pair<TargetFiles, String> fileAndPackageName = IAPTargetMapping.deserializeFileAndPackageName(sharedPreferences.getString(INSIGHT_TARGET_MAPPING_KEY + target, null));
				
				if (fileAndPackageName != null) {
					//Don't free up the process if it's already activated.
					if (getProcessNameIfActivated(sharedPreferences, fileAndPackageName.getRight()) == null) {
						File file = new File(fileAndPackageName.getLeft().getResourceFile());
						if (file.exists()) {
							filesAndPackageNames.add(Pair.create(file, fileAndPackageName.getRight()));
						}
					}
				}
			}
			
			// Ascending lastModified, so the least recently written resource file goes first.
			Collections.sort(filesAndPackageNames, new Comparator<Pair<File, String>>() {
				@Override
				public int compare(Pair<File, String> lhs, Pair<File, String> rhs) {
					return Long.valueOf(lhs.getLeft().lastModified()).compareTo(rhs.getLeft().lastModified());
				}
				
			});
		
			

			long runningTotal = 0;

			FragmentationManager fm = FragmentationManager.getInstance(getContext());
			File dexCacheDir = fm.getDexCacheDirectory(getContext());
			File apkCacheDir = fm.getIAPCacheDirectory(getContext());
			
			for (Pair<File, String> fileAndPackage : filesAndPackageNames) {
				File apkAppDir = new File(apkCacheDir, fileAndPackage.getRight());
				File dexAppDir = new File(dexCacheDir, fileAndPackage.getRight());
				
				// Sizes are counted before deletion, since a deleted directory would count as
				// zero.
				runningTotal += fm.countFileSizes(apkAppDir);
				runningTotal += fm.countFileSizes(dexAppDir);
				
				if (apkAppDir.exists()) {
					recursiveDelete(apkAppDir);
				}
				
				if (dexAppDir.exists()) {
					recursiveDelete(dexAppDir);
				}
				
				deletedFiles.add(fileAndPackage.getLeft().getAbsolutePath());
				
				// Checked after deleting, so at least one candidate is always removed when any
				// exist. Example: request 30, sizes 12, 10, 15 in age order. The totals are 12,
				// 22, 37, so all three go.
				if (runningTotal >= cacheSizeToFree) {
					break;
				}
			}
			
			JSONArray newTargetList = new JSONArray();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			// Second pass rebuilds the target list without deleted targets. The match is by exact
			// path string against the absolute paths recorded above. Targets whose mapping no
			// longer deserializes are also left out.
			for (int i = 0; i < jsonTargetList.length(); i++) {
				String target = jsonTargetList.getString(i);
				Pair<TargetFiles, String> fileAndPackageName = IAPTargetMapping.deserializeFileAndPackageName(sharedPreferences.getString(INSIGHT_TARGET_MAPPING_KEY + target, null));
				
				if (fileAndPackageName != null) {
					if (deletedFiles.contains(fileAndPackageName.getLeft().getResourceFile()) ) {
						editor.remove(INSIGHT_TARGET_MAPPING_KEY + target);
			            editor.remove(INSIGHT_INTENT_FILTERS_KEY + target);
					} else {
						newTargetList.put(target);
					}
				}
			}
			
			editor.putString(INSIGHT_TARGET_LIST_KEY, newTargetList.toString());
            
			
			editor.commit();
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private void handleCacheSettings(ContentValues values) {
		SharedPreferences sharedPreferences = ProxyEnvironment.getSharedPreference(getContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A missing cacheSize fails on unboxing with NullPointerException.
		editor.putInt(INSIGHT_CACHE_SIZE, values.getAsInteger(Constants.PROVIDER_JSON_CACHE_SIZE));
		editor.commit();
	}
	
	/**
	 * Binds a placeholder process to a target package, or frees it. Both must already be
	 * registered before anything is written. Outside the proxy environment nothing is stored.
	 */
	private Uri handleActivation(Uri uri, ContentValues values) {
		String targetPackageName = values.getAsString(Constants.PROVIDER_TARGET_PKG_NAME);
		String processToActivate = values.getAsString(Constants.PROVIDER_JSON_PLACEHOLDER_PROCESS);
		String status = values.getAsString(Constants.PROVIDER_JSON_ACTIVATION_STATUS);
		Boolean isProxyEnv = values.getAsBoolean(Constants.PROVIDER_IS_PROXY_ENV);
		
		if (isProxyEnv == null) {
			throw new IllegalArgumentException("Missing required isProxyEnv contentvalue.");
		}
		
		if (!isProxyEnv) {
			uri.buildUpon().appendPath(processToActivate);
		} else {
			// An AVAILABLE status drops the target name, which is stored as "". Freeing a
			// placeholder therefore needs no registered target mapping.
			ShellManifestInfo.ActivationStatus activationStatus = ShellManifestInfo.ActivationStatus.getStatus(status);
			if (activationStatus == ShellManifestInfo.ActivationStatus.AVAILABLE) {
				targetPackageName = null;
			}
			
			SharedPreferences sharedPreferences = ProxyEnvironment.getSharedPreference(getContext());
			// All validation happens before any preference or map change, so a rejected call
			// leaves state as it was.
			if (!sharedPreferences.contains(INSIGHT_SHELL_PLACEHOLDER_KEY + processToActivate) || 
					(targetPackageName != null && !sharedPreferences.contains(INSIGHT_TARGET_MAPPING_KEY + targetPackageName))) {
				throw new IllegalStateException("Either the process placeholder value: " + processToActivate + " is not valid or the target packageName: " + targetPackageName + " is not valid. " +
						"Activation failed.");
			}
			
			
			try {
				// Before rebinding, the components named by the previous target's mapping are
				// removed from the in-memory filter map. Otherwise an old target could still match
				// intents.
				String activationInfo = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + processToActivate, null);
				if (activationInfo != null) {
					JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(activationInfo));
					String oldTargetPkgName = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_TARGET);
					if (oldTargetPkgName != null && oldTargetPkgName.length() > 0) {
						IAPTargetMapping mapping = IAPTargetMapping.deserialize(getContext(), sharedPreferences.getString(INSIGHT_TARGET_MAPPING_KEY + oldTargetPkgName, null),
								sharedPreferences.getString(INSIGHT_INTENT_FILTERS_KEY + oldTargetPkgName, null), null, null);
						
						for (String key : mapping.getTargetComponentNames()) {
							intentFilters.remove(key);
						}
					}
				}				
				
				//Put the new intent filters on the list
				if (activationStatus == ShellManifestInfo.ActivationStatus.ACTIVE) {
					// Only an ACTIVE binding loads the new target's filters into memory.
					// IN_PROGRESS and other statuses leave it out of INTENT_FILTERS matching.
					String intentFilters = sharedPreferences.getString(INSIGHT_INTENT_FILTERS_KEY + targetPackageName, null);
					
					if (intentFilters != null) {
						HashMap<String, ArrayList<IntentFilter>> intentFiltersMap = IAPTargetMapping.deserializeIntentFilters(intentFilters);
						for (String key : intentFiltersMap.keySet()) {
							this.intentFilters.put(key, intentFiltersMap.get(key));
						}
					}
				}
				
				// The stored record for the process is replaced whole, not merged.
				JSONObject jsonActivationInfo = new JSONObject();
				jsonActivationInfo.put(Constants.JSON_ACTIVATION_TARGET, targetPackageName == null ? "" : targetPackageName);
				jsonActivationInfo.put(Constants.JSON_ACTIVATION_STATUS, status);
				
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString(INSIGHT_ACTIVATION_KEY + processToActivate, jsonActivationInfo.toString());
				edit.commit();
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
			
			uri.buildUpon().appendPath(processToActivate);
		}
		
		return uri;
	}
	
	
	/**
	 * Stores the shell placeholder set. Each manifest info is a JSON object string whose key "0"
	 * holds the process name.
	 */
	private void handleShellContext(ContentValues values) {
		Boolean isProxyEnv = values.getAsBoolean(Constants.PROVIDER_IS_PROXY_ENV);

		if (isProxyEnv == null) {
			throw new IllegalArgumentException("Missing required isProxyEnv contentvalue.");
		}
		
		if (isProxyEnv) {
			String manifestInfos = values.getAsString(Constants.PROVIDER_JSON_SHELL_MANIFEST_INFOS);
			String template = values.getAsString(Constants.PROVIDER_JSON_SHELL_MANIFEST_TEMPLATE);
			
			SharedPreferences sharedPreferences = ProxyEnvironment.getSharedPreference(getContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(INSIGHT_SHELL_TEMPLATE_KEY, template);
			
			try {
				JSONArray manifestInfoArray = new JSONArray(new JSONTokener(manifestInfos));
				JSONArray managedProcArray = new JSONArray();
				
				for (int i = 0; i < manifestInfoArray.length(); i++) {
					String manifestInfo = manifestInfoArray.getString(i);
					JSONObject jsonManifestInfo = new JSONObject(new JSONTokener(manifestInfo));
					String processName = null;
					// Without key "0", the info is stored under the placeholder key ending in
					// "null" and a null entry goes into the managed list.
					if (jsonManifestInfo.has(Constants.JSON_SHELL_INFO_PROCESS_NAME)) {
						processName = jsonManifestInfo.getString(Constants.JSON_SHELL_INFO_PROCESS_NAME);
					}
					
					editor.putString(INSIGHT_SHELL_PLACEHOLDER_KEY + processName, manifestInfo);
					managedProcArray.put(processName);
				}
				
				editor.putString(INSIGHT_SHELL_MANAGED_PROC_LIST, managedProcArray.toString());
				// A missing ForceXMLDecompress value fails on unboxing.
				editor.putBoolean(INSIGHT_SHELL_MANUAL_XML_DECOMPRESS, values.getAsBoolean(Constants.PROVIDER_JSON_SHELL_MANIFEST_MANUAL_XML_DECOMPRESS));
				// The SHELL_CONTEXT query compares this stamp. Without it, the stored state is
				// treated as outdated and wiped.
				editor.putInt(INSIGHT_SCHEMA_VERSION, SCHEMA_VERSION);
				
				editor.commit();
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	
	/**
	 * Registers or re-registers one target. Its package name is added to the stored target list
	 * once. The mapping and filter strings under its keys are overwritten on every call.
	 */
	private Uri handleTargetMapping(Uri uri, ContentValues values) {
		String targetPkgName = values.getAsString(Constants.PROVIDER_TARGET_PKG_NAME);
		Boolean isProxyEnv = values.getAsBoolean(Constants.PROVIDER_IS_PROXY_ENV);
		
		if (isProxyEnv == null) {
			throw new IllegalArgumentException("Missing required isProxyEnv contentvalue.");
		}
		
		if (!isProxyEnv) {
			uri.buildUpon().appendPath(targetPkgName);
		} else {
			String targetMapping = values.getAsString(Constants.PROVIDER_JSON_TARGET_MAPPING);
			String intentFilters = values.getAsString(Constants.PROVIDER_JSON_INTENT_FILTERS);
			
			SharedPreferences sharedPreferences = ProxyEnvironment.getSharedPreference(getContext());

			String targetList = sharedPreferences.getString(INSIGHT_TARGET_LIST_KEY, null);
			boolean pkgAlreadyExists = false;
			JSONArray jsonTargetList;
			try {
				if (targetList == null) {
					targetList = new JSONArray().toString();
				}
	
				jsonTargetList = new JSONArray(new JSONTokener(targetList));
				
				for (int i = 0; i < jsonTargetList.length(); i++) {
					if (targetPkgName.equals(jsonTargetList.getString(i))) {
						pkgAlreadyExists = true;
					}
				}
	
				if (!pkgAlreadyExists) {
					jsonTargetList.put(targetPkgName);
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(INSIGHT_TARGET_LIST_KEY, jsonTargetList.toString());
	
			editor.putString(INSIGHT_TARGET_MAPPING_KEY + targetPkgName, targetMapping);
			editor.putString(INSIGHT_INTENT_FILTERS_KEY + targetPkgName, intentFilters);
			editor.commit();
			
			uri.buildUpon().appendPath(targetPkgName);
		}
		
		return uri;
	}
	
	
	
	/**
	 * One monitor per provider instance. It guards both the SharedPreferences read-modify-write
	 * sequences and the intentFilters map.
	 */
	private Object lock = new Object();
	

	//Member variables
	HashMap<String, ArrayList<IntentFilter>> intentFilters = new HashMap<String, ArrayList<IntentFilter>>();
	
	
	
	@Override
	public boolean onCreate() {
		return true;
	}
	
    /*
     * Queries can be submitted with the following format:
     * ==============
     * TARGET MAPPING
     * ==============
     * To return the data assocaiated to a targetPackage name,
     * the query should be formatted as follows:
     * 
     * Uri: CONTENT_URI
     * projection: {"MAPPING"}
     * selection: "targetPackageName"
     * 
     * =================
     * INTENT FILTERS
     * =================
     * To determine if a intent filters match an Intent, format the
     * query as follows:
     * 
     * Uri: CONTENT_URI
     * projection: {"INTENT_FILTERS"}
     * selection: Intent.toUri(Intent.URI_INTENT_SCHEME)
     */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// query() never reads the uri. The single projection element selects the operation and
		// selection carries its argument. Some branches return a null cursor.
		synchronized (lock) {
			SharedPreferences sharedPreferences = ProxyEnvironment.getSharedPreference(getContext());
				
            if (projection == null) {
                throw new IllegalArgumentException("The projection array is required.");
            }
            
            if (projection.length != 1) {
                throw new IllegalArgumentException("The projection array must contain a single parameter.");
            }
            
            MatrixCursor cursor;
            
            if (Constants.QUERY_SHELL_PLACEHOLDER.equals(projection[0])) {
                cursor = new MatrixCursor(new String[]{COLUMN_TARGET_MAPPING, COLUMN_INTENT_FILTERS, COLUMN_ACTIVATION_STATUS,
                		COLUMN_SHELL_PLACEHOLDER_INFO});
                
                // Here selection is a managed process name.
                String managedProcessMapping = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + selection, null);
                
                
                // No activation record counts as AVAILABLE, but only for a process in the managed
                // list. Otherwise the result is a null cursor.
                if (managedProcessMapping == null) {
                	for (String process : getManagedProcessList(sharedPreferences)) {
                		if (EqualsUtil.isEquals(process, selection)) {
                	
			                cursor.addRow(new String[]{null, null, ShellManifestInfo.ActivationStatus.AVAILABLE.getName(),
			                		sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + selection, null)});
			        		return cursor;
                		}
                	}
                	
                	cursor = null;
                } else {	
	                String targetMapping = null;
	                String intentFilters = null;
	                String activationStatus = null;
					
	                try {
						JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(managedProcessMapping));
						activationStatus = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_STATUS);
		                String targetPackageName = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_TARGET);
		              
		                // An AVAILABLE record yields a row with null mapping and filter columns.
		                if (ShellManifestInfo.ActivationStatus.AVAILABLE.getName().equals(activationStatus)) {
			                cursor.addRow(new String[]{targetMapping, intentFilters, activationStatus,
			                		sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + selection, null)});
						} else {
			                targetMapping = sharedPreferences.getString(INSIGHT_TARGET_MAPPING_KEY + targetPackageName, null);
			                intentFilters = sharedPreferences.getString(INSIGHT_INTENT_FILTERS_KEY + targetPackageName, null);
			                

			                // A bound target with missing mapping, filters or shell info yields a
			                // null cursor, not a partial row.
			                if (intentFilters == null || targetMapping == null) {
								Log.e(this.getClass().getSimpleName(), "Unable to locate target mapping with package name: " + targetPackageName + ". This target package name is mapped to managed process: " + selection);
								cursor = null;
							} else {
								String shellInfo = sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + selection, null);
								if (shellInfo == null) {
									Log.e(this.getClass().getSimpleName(), "Unable to locate shell manifest info for managed process: " + selection);
									cursor = null;
								} else {
					                cursor.addRow(new String[]{targetMapping, intentFilters, activationStatus,
					                		shellInfo});
								}
							}
						}
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
                }
            } else if (Constants.QUERY_TARGET_MAPPING.equals(projection[0])) {
                String targetMapping = sharedPreferences.getString(INSIGHT_TARGET_MAPPING_KEY + selection, null);
                String intentFilters = sharedPreferences.getString(INSIGHT_INTENT_FILTERS_KEY + selection, null);
                
                // Unregistered or partly registered targets give a null cursor.
                if (targetMapping == null || intentFilters == null) {
                	cursor = null;
                } else {
                	String managedProcArray = sharedPreferences.getString(INSIGHT_SHELL_MANAGED_PROC_LIST, null);
                	String activationStatus = null;
                	String managedProc = null;
                	if (managedProcArray != null) {
                		try {
	                		JSONArray jsonManagedProcArray = new JSONArray(new JSONTokener(managedProcArray));
	                		for (int i = 0; i < jsonManagedProcArray.length(); i++) {
	                			if (sharedPreferences.contains(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i))) {
	                				String activationInfo = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i), null);
	    							JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(activationInfo));
	    							
	    							// The first placeholder bound to the target supplies status
	    							// and shell info. Both stay null when the target is unbound.
	    							if (EqualsUtil.isEquals(selection, jsonActivationInfo.getString(Constants.JSON_ACTIVATION_TARGET))) {
	    								activationStatus = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_STATUS);
	    								managedProc = sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + jsonManagedProcArray.getString(i), null);
	    								break;
	    							}
	                			}
	                		}
                		} catch (JSONException ex) {
                			throw new RuntimeException(ex);
                		}
                	}
                	
                	cursor = new MatrixCursor(new String[] {COLUMN_TARGET_MAPPING, COLUMN_INTENT_FILTERS, COLUMN_ACTIVATION_STATUS, COLUMN_SHELL_PLACEHOLDER_INFO});
                    cursor.addRow(new String[]{targetMapping, intentFilters, activationStatus, managedProc});
                }    
            } else if (Constants.QUERY_ALL_ACTIVE_MAPPINGS.equals(projection[0])) {
            	String managedProcArray = sharedPreferences.getString(INSIGHT_SHELL_MANAGED_PROC_LIST, null);
            	cursor = new MatrixCursor(new String[] {COLUMN_TARGET_MAPPING, COLUMN_INTENT_FILTERS, COLUMN_ACTIVATION_STATUS, COLUMN_SHELL_PLACEHOLDER_INFO});
            	
            	if (managedProcArray != null) {
	        		try {
	                	
	            		JSONArray jsonManagedProcArray = new JSONArray(new JSONTokener(managedProcArray));
	            		for (int i = 0; i < jsonManagedProcArray.length(); i++) {
	            			if (sharedPreferences.contains(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i))) {
								String activationInfo = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i), null);
								JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(activationInfo));
								String activationStatus = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_STATUS);
								
								// Only ACTIVE bindings are listed. Entries with missing data are
								// logged and skipped, so this branch never returns null.
								if (ShellManifestInfo.ActivationStatus.ACTIVE.getName().equals(activationStatus)) {
									String targetPackageName = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_TARGET);
	                				
									String targetMapping = sharedPreferences.getString(INSIGHT_TARGET_MAPPING_KEY + targetPackageName, null);
									String intentFilters = sharedPreferences.getString(INSIGHT_INTENT_FILTERS_KEY + targetPackageName, null);
									
					                if (targetMapping == null || intentFilters == null) {
										Log.e(this.getClass().getSimpleName(), "No mapping or intent filter found for target with packagename: " + targetPackageName + 
												". The target packagename is mapped to managed process: " + jsonManagedProcArray.getString(i));
									} else {
										String shellInfo = sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + jsonManagedProcArray.getString(i), null);
										if (shellInfo == null) {
											Log.e(this.getClass().getSimpleName(), "Failed to find the shell manifest info for managed process: " + jsonManagedProcArray.getString(i) + 
													". This non-existatn shell manifest info is marked as active.");
										} else {
					                        cursor.addRow(new String[] {targetMapping, intentFilters, activationStatus, shellInfo});
										}
									}
								}
	                		}
	            		}
                	} catch (JSONException ex) {
                		throw new RuntimeException(ex);
                	}
                }
            } else if (Constants.QUERY_INTENT_FILTERS.equals(projection[0])) {
            	/*
            	 * Return an IntentMatchResult on success and an IntentTarget for the target component that matched.
            	 * Use a matrix cursor.
            	 */

            	cursor = new MatrixCursor(new String[]{COLUMN_INTENT_TARGET, COLUMN_INTENT_MATCH_RESULT});
                
            	try {
                	// selection must be an intent URI string. A parse failure returns the empty
                	// cursor.
                	Intent intent = Intent.getIntent(selection);
                	
                	// Lazy rebuild from preferences. With no active targets the map stays empty,
                	// so it reloads on every such query.
                	if (intentFilters.isEmpty()) {
                		deserializeIntentFilters(ProxyEnvironment.getSharedPreference(getContext()));
                	}
			    	for (String key : intentFilters.keySet()) {
				    	for (IntentFilter intentFilter : intentFilters.get(key)) {
				    		// Each matching filter adds its own row. One component can appear
				    		// several times, with the non-negative IntentFilter.match result as an
				    		// Integer.
				    		int result = intentFilter.match(intent.getAction(), 
				    				intent.getType(), 
				    				intent.getScheme(), 
				    				intent.getData(), 
				    				intent.getCategories(),
				    				"");
                    
				    		//-1 means no match, >= 0 means a match
				    		if (result >= 0) {
				    			cursor.addRow(new Object[]{key, result});
				    		}
				    	}
			    	}
                } catch (URISyntaxException ex) {
                	//If the call fails then do not change any of the intent filters.
                	//return the empty cursor.
                }
            } else if (Constants.QUERY_AVAILABLE_PLACEHOLDER.equals(projection[0])) {
            	/*
            	 * Return the first available shell placeholder mapping, falling back to
            	 * the first active and then the first in-progress one.
            	 */
            	cursor = new MatrixCursor(new String[]{COLUMN_SHELL_PLACEHOLDER_INFO});

            	//Get the process name
            	String firstInProgressProc = null;
            	boolean firstInPogressFound = false;
		    	
            	String firstActiveProc = null;
            	boolean firstActiveProcFound = false;
            	
            	boolean availableFound = false;
            	ArrayList<String> managedProcesses = getManagedProcessList(sharedPreferences);
            	
            	//Get the first available.
            	for (final String proc : managedProcesses) {
                	// A process without an activation record counts as available, and break keeps
                	// only the first available one.
                	String managedProcessMapping = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + proc, null);
	                if (managedProcessMapping == null) {
		                cursor.addRow(new String[]{sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + proc, null)});
		                availableFound = true;
		                break;
	                } else {
						try {
							JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(managedProcessMapping));
							String activationStatus = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_STATUS);
							
							if (ShellManifestInfo.ActivationStatus.AVAILABLE.getName().equals(activationStatus)) {
				                cursor.addRow(new String[]{sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + proc, null)});
				                availableFound = true;
				                break;
							} else if (firstActiveProc == null && ShellManifestInfo.ActivationStatus.ACTIVE.getName().equals(activationStatus)) {
								firstActiveProc = proc;
								firstActiveProcFound = true;
							} else if (firstInProgressProc == null && ShellManifestInfo.ActivationStatus.IN_PROGRESS.getName().equals(activationStatus)) {
								firstInProgressProc = proc;
								firstInPogressFound = true;
							}
						} catch (JSONException ex) {
							throw new RuntimeException(ex);
						}
	                }
            	}
            	
            	// Fallback order is first ACTIVE, then first IN_PROGRESS. If neither exists the
            	// cursor stays empty.
            	if (!availableFound) {
            		if (firstActiveProcFound) {
            			cursor.addRow(new String[]{sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + firstActiveProc, null)});
            		} else if (firstInPogressFound) {
            			cursor.addRow(new String[]{sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + firstInProgressProc, null)});
            		}
            	}
            } else if (Constants.QUERY_SHELL_CONTEXT.equals(projection[0])) {
            	cursor = new MatrixCursor(new String[] {COLUMN_SHELL_PLACEHOLDER_ARRAY, COLUMN_SHELL_TEMPLATE,
            			COLUMN_SHELL_DECOMPRESS_XML});
            	
            	
            	String managedProcArray = sharedPreferences.getString(INSIGHT_SHELL_MANAGED_PROC_LIST, null);
            	JSONArray manifestInfoArray = new JSONArray();
            	if (managedProcArray != null) {
            		try {
	                	
	            		JSONArray jsonManagedProcArray = new JSONArray(new JSONTokener(managedProcArray));
	            		for (int i = 0; i < jsonManagedProcArray.length(); i++) {
	            			manifestInfoArray.put(sharedPreferences.getString(INSIGHT_SHELL_PLACEHOLDER_KEY + jsonManagedProcArray.getString(i), null));
	            		}
            		} catch (JSONException ex) {
            			throw new RuntimeException(ex);
            		}
            	}
            	
            	// With no managed processes the cursor is empty and no version check runs.
            	if (manifestInfoArray.length() > 0) {
            		// An absent stamp reads as -1, so it always counts as older than
            		// SCHEMA_VERSION.
            		int sharedPreferenceSchemaVersion = -1;
            		if (sharedPreferences.contains(INSIGHT_SCHEMA_VERSION)) {
            			sharedPreferenceSchemaVersion = sharedPreferences.getInt(INSIGHT_SCHEMA_VERSION, -1);
            		}
            		
            		if (sharedPreferenceSchemaVersion >= SCHEMA_VERSION) {
		                String manifestTemplate = sharedPreferences.getString(INSIGHT_SHELL_TEMPLATE_KEY, new JSONObject().toString());
		                
		                cursor.addRow(new String[] {manifestInfoArray.toString(), 
		                		manifestTemplate, Boolean.toString(sharedPreferences.getBoolean(INSIGHT_SHELL_MANUAL_XML_DECOMPRESS, false)) });
            		} else {
            			// Outdated state: the cache is wiped first, and the activation records it
            			// just reset are removed below. The cursor stays empty.
            			handleClearCache();

            			ArrayList<String> activationKeys = new ArrayList<String>();
                		if (managedProcArray != null) {
                    		try {
    	                		JSONArray jsonManagedProcArray = new JSONArray(new JSONTokener(managedProcArray));
    	                		for (int i = 0; i < jsonManagedProcArray.length(); i++) {
    	                			if (sharedPreferences.contains(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i))) {
    	                				activationKeys.add(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i));
    	                			}
    	                		}
                    		} catch (JSONException ex) {
                    			throw new RuntimeException(ex);
                    		}
                    	}

            			SharedPreferences.Editor editor = sharedPreferences.edit();
            			// Placeholder entries and the schema stamp are not removed. With the
            			// managed list gone, later SHELL_CONTEXT queries return empty until the
            			// shell context is stored again.
            			editor.remove(INSIGHT_SHELL_TEMPLATE_KEY);
            			editor.remove(INSIGHT_SHELL_MANAGED_PROC_LIST);
            			editor.remove(INSIGHT_SHELL_MANUAL_XML_DECOMPRESS);
            			
            			for (String key : activationKeys) {
            				editor.remove(key);
            			}
            			editor.commit();
            		}
            	}
            } else if (Constants.QUERY_CACHE_INFO.equals(projection[0])) {
                cursor = new MatrixCursor(new String[]{COLUMN_CACHE_SIZE});
                // Defaults to 50 when unset. It is returned as a string, and getCacheSizeInMB
                // parses it back.
                cursor.addRow(new String[]{Integer.toString(sharedPreferences.getInt(INSIGHT_CACHE_SIZE, 50))});
            } else if (CLEAR_INTENT_FILTERS.equals(projection[0])) {
            	// Drops the in-memory filters only. The next INTENT_FILTERS query reloads them
            	// from preferences. Returns a null cursor.
            	intentFilters.clear();
            	cursor = null;
            } else {
            	throw new IllegalArgumentException("Invalid projection parameter: " + projection[0]);
            }
            
            return cursor;
		}
	}
	
	/**
	 * Loads filters of ACTIVE targets only. A component key seen again overwrites the earlier
	 * entry.
	 */
	private void deserializeIntentFilters(SharedPreferences sharedPreferences) {
		String managedProcArray = sharedPreferences.getString(INSIGHT_SHELL_MANAGED_PROC_LIST, null);
		if (managedProcArray != null) {
    		try {
        		JSONArray jsonManagedProcArray = new JSONArray(new JSONTokener(managedProcArray));
        		for (int i = 0; i < jsonManagedProcArray.length(); i++) {
        			if (sharedPreferences.contains(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i))) {
						String activationInfo = sharedPreferences.getString(INSIGHT_ACTIVATION_KEY + jsonManagedProcArray.getString(i), null);
						JSONObject jsonActivationInfo = new JSONObject(new JSONTokener(activationInfo));
						String activationStatus = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_STATUS);
						
						if (ShellManifestInfo.ActivationStatus.ACTIVE.getName().equals(activationStatus)) {
							String targetPackageName = jsonActivationInfo.getString(Constants.JSON_ACTIVATION_TARGET);
            				
							String intentFilters = sharedPreferences.getString(INSIGHT_INTENT_FILTERS_KEY + targetPackageName, null);
							
							HashMap<String, ArrayList<IntentFilter>> intentFiltersMap = IAPTargetMapping.deserializeIntentFilters(intentFilters);
							for (String key : intentFiltersMap.keySet()) {
								this.intentFilters.put(key, intentFiltersMap.get(key));
							}
						}
            		}
        		}
    		} catch (JSONException ex) {
    			throw new RuntimeException(ex);
    		}
    	}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// selection and selectionArgs are ignored, and the result is always 1.
		if (values == null) {
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		
		update(uri, values);
		return 1;
	}
	/**********************************************
	 ************ Helper Methods ******************
	 **********************************************/
	/**
	 * Returns a non-null list of managed procceses.
	 * A stored "null" entry is returned as a null element.
	 * @param sharedPreferences
	 */
	private ArrayList<String> getManagedProcessList(SharedPreferences sharedPreferences) {
		ArrayList<String> toReturn = new ArrayList<String>();
		String managedProcArray = sharedPreferences.getString(INSIGHT_SHELL_MANAGED_PROC_LIST, null);
    	if (managedProcArray != null) {
    		try {
        		JSONArray managedProc = new JSONArray(new JSONTokener(managedProcArray));
        		for (int i = 0; i < managedProc.length(); i++) {
        			// A stored JSON null reads back as the string "null". A process literally
        			// named "null" also becomes a null element.
        			if (EqualsUtil.isEquals(managedProc.getString(i), "null")) {
        				toReturn.add(null);
        			} else {
        				toReturn.add(managedProc.getString(i));
        			}
        		}
    		} catch (JSONException ex) {
    			throw new RuntimeException(ex);
    		}
    	}
							
    	return toReturn;
	}
	
	/**
	 * Convenience method for simplified cache settings update.
	 * This should be used instead of explicitly raw calling the insert API.
	 * 
	 * @param c
	 * @param sizeInMB
	 */
	public static void updateCacheSettings(Context c, int sizeInMB) {
		ContentValues cv = new ContentValues();
		cv.put(Constants.PROVIDER_JSON_CACHE_SIZE, sizeInMB);
		
		// Goes through insert(), which routes by the cacheSettings path segment.
		c.getContentResolver().insert(IASInstallProvider.CONTENT_URI_CACHE_SETTINGS(c), cv);
	}
	
	/**
	 * Returns the cache size in MB. 50MB is returned by default if nothing has been
	 * set.
	 * @param c
	 */
	public static int getCacheSizeInMB(Context c) {
		Cursor cursor = null;
		try {
			// The uri does not select the operation here; the CACHE_INFO projection does, and it
			// always yields one row.
			cursor = c.getContentResolver().query(IASInstallProvider.CONTENT_URI_CACHE_SETTINGS(c), new String[] {Constants.QUERY_CACHE_INFO}, null, null, null);
			
			cursor.moveToNext();
			String cacheSizeInMB = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_SIZE));
			return Integer.parseInt(cacheSizeInMB);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ex) {
				//don't swallow the original exception.
			}
		}
	}
}
