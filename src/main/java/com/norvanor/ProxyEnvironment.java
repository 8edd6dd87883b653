/*
 * Sets up, once per process, the runtime that runs a plugin ("target") package inside this host
 * ("shell") app, and then translates names, intents, URIs and package data between the two.
 * initialize reads the app's manifest metadata to pick one of three modes: a managed proxy
 * process, whose mapping comes from the install provider or from parsing the IAP in the assets; an
 * unmanaged proxy process, which returns false and builds nothing; or developer mode, which uses
 * DevModeTargetParser. The private constructor then builds the plugin's class loader, Resources
 * and broadcast receivers from that mapping. Instance methods look names up in the shared
 * targetMapping, so initialize must succeed before getInstance is used. The static parse helpers
 * turn IAP, res or jar files into a persisted mapping.
 */
package com.norvanor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.norvanor.abs.FragmentationManager;
import com.norvanor.abs.InterfaceProxyEnvironment;
import com.norvanor.abs.RuntimeConfiguration;
import com.norvanor.abs.RuntimeConfigurationFactory;
import com.norvanor.callbacks.ActivityLifecycleCallback;
import com.norvanor.callbacks.ApplicationLifecycleCallback;
import com.norvanor.callbacks.ContentProviderLifecycleCallback;
import com.norvanor.callbacks.LifecycleCallbackFactory;
import com.norvanor.callbacks.ProxyEnvironmentCallback;
import com.norvanor.callbacks.ReceiverLifecycleCallback;
import com.norvanor.callbacks.ServiceLifecycleCallback;
import com.norvanor.install.IASInstallProvider;
import com.norvanor.install.RuntimeConfigurationCollector;
import com.norvanor.install.mapping.TargetFiles;
import com.norvanor.install.mapping.TargetMapping;
import com.norvanor.install.mapping.apk.AssetIAPParser;
import com.norvanor.install.mapping.apk.IAPTargetMapping;
import com.norvanor.install.mapping.apk.IAPTargetParser;
import com.norvanor.install.mapping.apk.ShellContext;
import com.norvanor.install.mapping.apk.ShellManifestInfo;
import com.norvanor.install.mapping.apk.ShellManifestInfo.ActivationStatus;
import com.norvanor.install.mapping.apk.ShellManifestTemplate;
import com.norvanor.install.mapping.apk.TargetActivator;
import com.norvanor.install.mapping.devmode.DevModeTargetParser;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.Constants;
import com.norvanor.util.EqualsUtil;
import com.norvanor.util.Pair;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * <p>Configures the Proxy Runtime Environment. A single instance should be
 * configured in the ApplicationProxy onCreate method.
 */
public final class ProxyEnvironment implements InterfaceProxyEnvironment {

    /**
     * Extra key under which remapIntent stores the caller's intent, serialized as an intent-scheme
     * URI before any change is made; unmapIntent parses it back to restore the original fields and
     * extras.
     */
    public static final String INTENT_URI_EXTRA = "IAS_INTENT_URI_EXTRA";

    /**
     * File name and mode used by getSharedPreference; MODE_PRIVATE keeps the preferences readable
     * only by this app's user id.
     */
    public static final String INSIGHT_SHARED_PREFERENCE_FILENAME = "com.norvanor.sharedprefs";
    public static final int INSIGHT_SHARED_PREFERENCE_MODE = Context.MODE_PRIVATE;
    public static final String INSIGHT_CURRENT_APK_PATH = "INSIGHT_CURRENT_APK_PATH";
    public static final String INSIGHT_NEW_APK_PATH = "INSIGHT_NEW_APK_PATH";
    /**
     * The single environment of this process; assigned only inside initialize while LOCK is held,
     * and never reset in the code shown, so a second initialize call throws.
     */
    private static ProxyEnvironment instance;
    /**
     * Guards the null check and the assignment of instance so two threads cannot both pass the
     * check and build an environment.
     */
    private static Object LOCK = new Object();
    /**
     * Starts out true and is overridden by the IS_PROXY_ENV metadata flag when the manifest sets
     * it; getTargetPackage uses it to choose between parsing the target resource file and parsing
     * the app's own package.
     */
    private boolean isProxyEnv = false;
    /**
     * Set when the mapping is null or reports a failed mapping; in those cases no plugin classes
     * or resources are loaded.
     */
    private boolean proxyEnvInvalid = false;

    private TargetMapping targetMapping = null;
    /**
     * The plugin's DexClassLoader in proxy mode with a usable mapping, this class's own loader in
     * developer mode or with no mapping, and left null when the mapping failed.
     */
    private ClassLoader dexClassLoader;
    private Context applicationContext;
    /**
     * True only when initialize had to reparse the shell manifest with manual XML decompression;
     * handed to PackageParser each time getTargetPackage runs.
     */
    private final boolean decompressXML;
    /**
     * Optional; when null, every get...LifecycleCallback method returns null instead of failing.
     */
    private LifecycleCallbackFactory callbackFactory;
    /**
     * Resources built from the target's resource file; stays null unless the plugin was loaded in
     * proxy mode.
     */
    private Resources targetResources;

    /**
     * One instance of each receiver class named by the mapping, paired with its intent filters;
     * getReceiverIntentFilters hands out copies of the lists.
     */
    private Map<BroadcastReceiver, List<IntentFilter>> receiversAndIntents = null;
    /**
     * Scratch object reused by the icon and UI-option lookups: each call resets it, has the
     * mapping fill it, and reads it straight away, so results from one call never carry into the
     * next.
     */
    private RuntimeConfigurationCollector runtimeConfigCollector = new RuntimeConfigurationCollector();

    /**
     * Only initialize calls this. It reads the metadata again on its own, so isProxyEnv here can
     * be set even when the caller chose developer mode, and it loads everything the mapping needs
     * before the instance is published.
     */
    private ProxyEnvironment(Context appContext, TargetMapping mapping, LifecycleCallbackFactory lifecycleCallback, boolean decompressXML) {
        // The guard covers appContext only; a null mapping is allowed and marks the environment
        // invalid below.
        if (appContext == null) {
            throw new IllegalArgumentException("This method does not accept null parameters.");
        }

        // Holding the application context instead of the given one keeps this long-lived singleton
        // from pinning a shorter-lived context such as an Activity.
        this.applicationContext = appContext.getApplicationContext();
        this.decompressXML = decompressXML;
        this.callbackFactory = lifecycleCallback;
        this.targetMapping = mapping;
        // Created in every mode, so getReceiverIntentFilters returns an empty map rather than
        // failing when no receivers were loaded.
        this.receiversAndIntents = new HashMap<BroadcastReceiver, List<IntentFilter>>();

        ApplicationInfo ai = null;

        try {
            // GET_META_DATA is needed, or ai.metaData would not be filled and the IS_PROXY_ENV
            // check below would always keep the default.
            ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Unable to retireve METADATA for current package: "
                    + appContext.getPackageName());
        }

        isProxyEnv = true;

        if (ai.metaData != null && ai.metaData.containsKey(Constants.IS_PROXY_ENV)) {
            isProxyEnv = ai.metaData.getBoolean(Constants.IS_PROXY_ENV);
        }

        if (isProxyEnv && mapping != null) {
            // A failed mapping loads nothing more, so getDexClassLoader and getTargetResources
            // both return null for this environment.
            if (this.targetMapping.isMappingFailed()) {
            	this.proxyEnvInvalid = true;
            } else {
            	// configure a dex class loader using the plugin dex files.
                File dexDir = FragmentationManager.getInstance(appContext).getDexCacheDirectory(appContext);
                // Each target package gets its own subdirectory of the dex cache, so optimized
                // output of different targets never shares a directory; it is created on first
                // use.
                File packageDexDir = new File(dexDir, this.targetMapping.getTargetPackageName());
                if (!packageDexDir.exists()) {
                    packageDexDir.mkdirs();
                }

                TargetFiles targetFiles = this.targetMapping.getTargetFileNames();
                // The parent is this class's loader, so classes in the plugin dex files can
                // resolve the runtime's own classes; the native library path is left null.
                this.dexClassLoader = new DexClassLoader(
                    targetFiles.getDexFiles(), packageDexDir.getAbsolutePath(), null, this.getClass().getClassLoader());

                try {
                    // Pointing both source paths of the shell's ApplicationInfo at the target
                    // resource file makes getResourcesForApplication build a Resources over the
                    // plugin's resources instead of the shell APK's.
                    ai.sourceDir = targetFiles.getResourceFile();
                    ai.publicSourceDir = targetFiles.getResourceFile();
                    this.targetResources = appContext.getPackageManager().getResourcesForApplication(ai);
                } catch (NameNotFoundException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }

                // For each receiver proxy name, the class of that name is loaded through the
                // plugin loader, created with its no-argument constructor and stored with its
                // filters; any load or construction error aborts the whole constructor as a
                // RuntimeException.
                Iterator<String> iterator = mapping.getReceiverProxyComponentNames().iterator();
                while (iterator.hasNext()) {
                    String proxyName = iterator.next();
                    List<IntentFilter> receiverIntentFilters = mapping.getIntentFiltersByReceiverProxyComponentName(proxyName);
                    try {
                        Class<? extends BroadcastReceiver> targetClass = this.getDexClassLoader().loadClass(proxyName).asSubclass(BroadcastReceiver.class);
                        receiversAndIntents.put(targetClass.newInstance(), receiverIntentFilters);
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    } catch (InstantiationException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (IllegalAccessException exp) {
                        throw new RuntimeException(exp.getMessage(), exp);
                    }
                }
            }
        } else {
            // Developer mode or no mapping: classes come from the app's own loader. Only a missing
            // mapping marks the environment invalid; developer mode with a mapping stays valid.
            dexClassLoader = this.getClass().getClassLoader();
            if (mapping == null) {
            	this.proxyEnvInvalid = true;
            }
        }
    }

    /**
     * Returns true after building the singleton and false for an unmanaged process in proxy mode,
     * where no instance exists afterwards. Throws when called a second time, when the manifest
     * application class does not extend ApplicationProxy, or when the mapping cannot be found or
     * loaded.
     */
    public static boolean initialize(Context appContext)  {

        synchronized (LOCK) { // insure only one can be configured at time.
            if (instance != null) {
                throw new IllegalStateException("The ProxyEnvironment is already configured.");
            }
            // null for the app's default process, a full process name otherwise; it is used both
            // to build the metadata key and as the provider query selection.
            String processName = getProcessName(appContext);

            ApplicationInfo ai = null;

            try {
                ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            } catch (NameNotFoundException e) {
                throw new IllegalStateException("Unable to retireve METADATA for current package: "
                        + appContext.getPackageName());
            }

            try {
                boolean found = false;
                // Walks up the superclass chain of the manifest's application class, comparing
                // names, until ApplicationProxy is found or Object is reached; with no application
                // class declared, found stays false and initialization stops with an exception.
                if (ai.className != null) {
                    Class<?> targetClass = appContext.getClassLoader().loadClass(ai.className);
                    while (!Object.class.getName().equals(targetClass.getName())) {
                        if (ApplicationProxy.class.getName().equals(targetClass.getName())) {
                            found = true;
                            break;
                        }
                        targetClass = targetClass.getSuperclass();
                    }
                }
                if (!found) {
                    throw new IllegalStateException("The Application class was either not specified in the AndroidManifest.xml or the specified class is not a subclass of ApplicationProxy. Unable to initialize the Proxy environment.");
                }

            } catch (ClassNotFoundException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }

            boolean isProxyEnv = true;

            if (ai.metaData != null && ai.metaData.containsKey(Constants.IS_PROXY_ENV)) {
                isProxyEnv = ai.metaData.getBoolean(Constants.IS_PROXY_ENV);
            }

            // Defaults to true so that in developer mode, where the block below is skipped, the
            // callback factory is still loaded and a mapping is still built.
            boolean managed = true;

            // if we are in Proxy Environment mode, figure out if this process is
            // managed.
            if (isProxyEnv) {
                // get the Shell Manifest information.
                String key = Constants.APP_META_DATA_MANAGED;
                // The key is per process: the default process reads APP_META_DATA_MANAGED itself,
                // while a process named "com.example.app:worker" reads APP_META_DATA_MANAGED +
                // ".com.example.app:worker". A missing key or missing metadata counts as
                // unmanaged.
                if (processName != null) {
                    key += "." + processName;
                }

                managed = ai.metaData != null && ai.metaData.getBoolean(key, false);
            }

            LifecycleCallbackFactory lifecycleCallbackFactory = null;
            // The factory class named in metadata is loaded through this class's loader, not the
            // plugin loader, and must have a public no-argument constructor; any failure is
            // rethrown as a RuntimeException.
            if (managed && ai.metaData != null && ai.metaData.containsKey(Constants.IS_LIFECYCLE_CALLBACK_FACTORY)) {
                String lifecycleCallbackFactoryKey = ai.metaData.getString(Constants.IS_LIFECYCLE_CALLBACK_FACTORY);

                try {
                    Class<? extends LifecycleCallbackFactory> factoryClass = ProxyEnvironment.class.getClassLoader().loadClass(lifecycleCallbackFactoryKey).asSubclass(LifecycleCallbackFactory.class);
                    lifecycleCallbackFactory = factoryClass.newInstance();
                } catch (ClassNotFoundException ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e.getMessage(), e);
                } catch (IllegalAccessException exp) {
                    throw new RuntimeException(exp.getMessage(), exp);
                }
            }

            TargetMapping mapping = null;

            // Stays false unless the first-run path below has to retry the shell manifest parse
            // with manual decompression.
            boolean decompressXML = false;
            if (managed && isProxyEnv) { // ProxyEnvironment, where the process is managed.

                ProxyEnvironmentCallback proxyCallback = null;
                // The optional environment callback is created the same way as the factory and is
                // told about this process before any mapping is looked up.
                if (ai.metaData != null && ai.metaData.containsKey(Constants.IS_PROXY_ENV_CALLBACK)) {
                    String proxyEnvCallbackKey = ai.metaData.getString(Constants.IS_PROXY_ENV_CALLBACK);

                    try {
                        Class<? extends ProxyEnvironmentCallback> callbackClass = ProxyEnvironment.class.getClassLoader().loadClass(proxyEnvCallbackKey).asSubclass(ProxyEnvironmentCallback.class);
                        proxyCallback = callbackClass.newInstance();
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    } catch (InstantiationException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (IllegalAccessException exp) {
                        throw new RuntimeException(exp.getMessage(), exp);
                    }
                }

                if (proxyCallback != null) {
                    proxyCallback.onManagedProcessInit(processName, appContext);
                }

                Cursor cursor = null;
                try {
                    // Asks the install provider for this process's placeholder row, with the
                    // process name as the selection. A null cursor is taken as the first run: the
                    // shell manifest is parsed here and the mapping is built from the IAP in the
                    // assets.
                    cursor = appContext.getContentResolver().query(IASInstallProvider.CONTENT_URI(appContext),
                        new String[] { Constants.QUERY_SHELL_PLACEHOLDER },
                        processName, null, null);
                    if (cursor == null) {
                        PackageParser pkgParser = new PackageParser();
                        PackageParser.Package shellPkg = pkgParser.parsePackage(appContext, false,true, 0);
                        ShellContext shellContext = ShellContext.initialize(shellPkg, false);
                        // An empty list of managed processes is taken as a sign that on-the-fly
                        // XML decompression read the wrong file, so the manifest is parsed again
                        // with manual decompression and the flag is kept for later parses.
                        if (shellContext.getManagedProcessNames().isEmpty()) {
                            // potential issue with on-the-fly XML decompression.
                            Log.w(ProxyEnvironment.class.getSimpleName(),
                                    "AssetManager.openXmlResourceParser apears to have returned the wrong file. "
                                            + "Attempting to parse again with manual XML decompression.");
                        	decompressXML = true;
	                        shellPkg = pkgParser.parsePackage(appContext, true,true, 0);
		                    shellContext = ShellContext.initialize(shellPkg, true);
                        }

                        // process ShellManifestInfo by Placeholder Name.
                        ArrayList<ShellManifestInfo> shellManifestList = shellContext.getShellManifestInfos();
                        ShellManifestInfo placeholder = null;
                        // find the shellManfestInfo for this process.
                        for (ShellManifestInfo info : shellManifestList) {
                            if (EqualsUtil.isEquals(info.getPlaceholderProcessName(),processName)) {
                                placeholder = info;
                            }
                        }

                        if (placeholder == null) {
                            throw new IllegalStateException("Unable to find android components in the Shell's AndroidManifest.xml for managed process: "
                                + processName + ". Possible typo in the manifest.");
                        }

                        shellContext.persist(appContext);

                        String assetTargetClassname = null;
                        // Optional metadata that picks which IAP in the assets is used; when set
                        // and nothing matches, the error below names it.
                        if (ai.metaData.containsKey(Constants.APP_META_DATA_ASSET_TARGET_CLASSNAME)) {
                            assetTargetClassname = ai.metaData.getString(Constants.APP_META_DATA_ASSET_TARGET_CLASSNAME);
                        }

                        // Both mismatch flags default to false and are passed to the asset parser
                        // together with the optional classname.
                        boolean configChangesMissmatchesIgnored = false;
                        if (ai.metaData != null && ai.metaData.containsKey(Constants.APP_META_DATA_IGNORE_CONFIGCHANGES_MISSMATCH)) {
                            configChangesMissmatchesIgnored = ai.metaData.getBoolean(Constants.APP_META_DATA_IGNORE_CONFIGCHANGES_MISSMATCH);
                        }

                        boolean permissionMissmatchesIgnored = false;
                        if (ai.metaData != null && ai.metaData.containsKey(Constants.APP_META_DATA_IGNORE_PERMISSION_MISSATCH)) {
                            permissionMissmatchesIgnored = ai.metaData.getBoolean(Constants.APP_META_DATA_IGNORE_PERMISSION_MISSATCH);
                        }

                        // now parse the IAP in the assets, if there are any.
                        AssetIAPParser parser = new AssetIAPParser(appContext, shellContext);
                        IAPTargetMapping targetMapping = parser.parseIAPAssets(assetTargetClassname, configChangesMissmatchesIgnored, permissionMissmatchesIgnored);
                        // A null mapping always ends initialization; the two messages only tell
                        // apart whether a specific classname had been requested.
                        if (targetMapping == null && assetTargetClassname != null) {
                            throw new IllegalStateException("No IAP in the assets could be associated with target classname: " +
                                    ai.metaData.getString(Constants.APP_META_DATA_ASSET_TARGET_CLASSNAME) + ".");
                        } else if (targetMapping == null) {
                            throw new IllegalStateException("No IAP in the assets could be found.");
                        }
                        // The mapping is persisted before activation, then activated with the
                        // placeholder found above; the final true is the same flag the IN_PROGRESS
                        // branch passes.
                        targetMapping.persist(appContext);
                        // activate the target IAP in the assets dir.
                        TargetActivator.activateTarget(appContext, targetMapping, placeholder, true);

                        mapping = targetMapping;

                    } else {
                        // Columns are read by position: 0 the mapping JSON, 1 the intent filters,
                        // 2 the activation status, 3 the shell manifest info.
                        if (cursor.moveToFirst()) {
                            String jsonMapping = cursor.getString(0);
                            String intentFilters = cursor.getString(1);
                            String activationStatus =  cursor.getString(2);
                            String shellManifestInfo = cursor.getString(3);

                            // ACTIVE uses the stored mapping as is; AVAILABLE is an error;
                            // IN_PROGRESS rebuilds the mapping and runs activation again. Any
                            // other status leaves mapping null, so the constructor marks the
                            // environment invalid instead of throwing.
                            ActivationStatus status = ActivationStatus.getStatus(activationStatus);
                            if (status == ActivationStatus.ACTIVE) {
                                mapping = IAPTargetMapping.deserialize(appContext, jsonMapping, intentFilters, shellManifestInfo, activationStatus);
                            } else if (status == ActivationStatus.AVAILABLE) {
                                throw new IllegalStateException("The specified managed process: " +
                                    processName + " is not active or in_progress");
                            } else if (status == ActivationStatus.IN_PROGRESS) {
                                // The status and manifest-info arguments are passed as null here;
                                // the placeholder is deserialized separately and handed straight
                                // to the activator.
                                IAPTargetMapping targetMapping = IAPTargetMapping.deserialize(appContext, jsonMapping, intentFilters, null, null);
                                ShellManifestInfo placeholder = ShellManifestInfo.deserialize(shellManifestInfo);

                                // re-activate the target IAP in the assets dir.
                                TargetActivator.activateTarget(appContext, targetMapping, placeholder, true);

                                mapping = targetMapping;
                            }
                        } else {
                            // A cursor with no rows is an error, unlike a null cursor, which
                            // triggers the first-run parse.
                            throw new IllegalStateException("No data returned from cursor.");
                        }
                    }
                } finally {
                    // The close happens in finally so the cursor is released even when any branch
                    // above throws; errors from close are ignored.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception ex) {}
                    }
                }
            } else if (isProxyEnv) { // ProxyEnvironment, where the process is unmanaged
                // No instance is built, so isInitalized stays false in this process and
                // getInstance would throw.
                Log.i(ProxyEnvironment.class.getSimpleName(), "Ignoring initalization for \"Native\" process: " + processName);
                return false;
            } else { // Developer Mode.
                // Developer mode: the mapping comes from DevModeTargetParser, and the constructor
                // uses the app's own class loader.
                mapping = new DevModeTargetParser(appContext).parse();
            }

            // ok make and configure the instance ...
            instance = new ProxyEnvironment(appContext, mapping, lifecycleCallbackFactory, decompressXML);
            return true;
        } // unlock LOCK
    }

    /**
     * Returns the Target activity wrapped by a proxy activity.
     *
     * @param activity The proxy activity.
     * @return the Target activity, or null if the activity is not a known proxy activity.
     */
    public static IASActivity getTargetActivity(Activity activity) {
        // Only the five known proxy activity types are checked; any other activity, including
        // null, gives null.
        IASActivity target = null;
        if (activity instanceof ActivityProxy) {
            target = ((ActivityProxy) activity).getTarget();
        } else if (activity instanceof ActivityGroupProxy) {
            target = ((ActivityGroupProxy) activity).getTarget();
        } else if (activity instanceof ExpandableListActivityProxy) {
            target = ((ExpandableListActivityProxy) activity).getTarget();
        } else if (activity instanceof PreferenceActivityProxy) {
            target = ((PreferenceActivityProxy) activity).getTarget();
        } else if (activity instanceof TabActivityProxy) {
            target = ((TabActivityProxy) activity).getTarget();
        }
        return target;
    }

    public static ProxyEnvironment getInstance() {
        // Throws until initialize has returned true in this process; an unmanaged process never
        // reaches that point.
        if (instance == null) {
            throw new IllegalStateException("A ProxyEnvironment must be initialized before use. " +
            	"A ProxyEnvironment should be initialized in ApplicationProxy.onCreate() .");
        }

        return instance;
    }

    public static boolean isInitalized() {
        return instance != null;
    }

    /**
     * Finds this process's name by matching its PID against the running app processes, keeping the
     * last match. Throws when no entry matches. The default process, whose name equals the package
     * name, is reported as null: for package "com.example", process "com.example" gives null and
     * "com.example:svc" stays as is.
     */
    public static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context
            .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
        int myPID = android.os.Process.myPid();
        String processName = null;
        for (RunningAppProcessInfo procInfo : appList) {
            if (procInfo.pid == myPID) {
                processName = procInfo.processName;
            }
        }
        if (processName == null) {
            throw new IllegalStateException("Unable to find process name for PID: " + myPID);
        }
        // the default process is reported as null.
        if (context.getPackageName().equals(processName)) {
            processName = null;
        }

        return processName;
    }

    @Override
    public ClassLoader getDexClassLoader() {
        // Null when the mapping failed, so callers must handle a missing loader in that case.
        return dexClassLoader;
    }

    /**
     * Return true if this proxy environment is managed from a shell APK and false
     * otherwise.
     *
     * @return true if this proxy environment is managed from a shell APK and false
     * otherwise.
     */
    @Override
    public boolean isProxyEnv() {
        return this.isProxyEnv;
    }
    
    /**
     * Return true if this proxy environment is not valid for some reason and false
     * otherwise.
     *
     * @return true if this proxy environment is not valid for some reason and false
     * otherwise.
     */
    public boolean isProxyEnvInvalid() {
        return this.proxyEnvInvalid;
    }
    
    /**
     * With no mapping this returns a fixed message. Otherwise every match problem is followed by
     * ", ", so problems "a" and "b" give "a, b, ", and a mapping with no problems gives an empty
     * string.
     */
    public String getProxyEnvError() {
    	if (targetMapping == null) {
    		return "Process is not managed.";	
    	}
    	StringBuilder toReturn = new StringBuilder();
    	for (String errors : targetMapping.getMatchProblems()) {
    		toReturn.append(errors).append(", ");	
    	}
    	return toReturn.toString();
    }

    public Resources getTargetResources() {
        // Null outside proxy mode and when the mapping failed; callers fall back to other
        // resources in those cases.
        return this.targetResources;
    }

    public String getTargetApplicationClassname() {
        // This and the other delegating lookups dereference targetMapping, so they need an
        // environment built with a non-null mapping.
        return this.targetMapping.getTargetApplicationClassname();
    }


    /**
     * Target class name to shell component name, or null when the mapping has no entry for it.
     */
    public String getComponentNameByTargetName(String targetName) {
        return this.targetMapping.getShellComponentName(targetName);
    }

    /**
     * The reverse of getComponentNameByTargetName: shell component name to target class name, or
     * null.
     */
    public String getTargetNameByComponentName(String componentName) {
        return this.targetMapping.getTargetComponentName(componentName);
    }

    /**
     * Resolves a Target Classname to a Shell Component Name.
     *
     * @param context The context that resolution takes place in.
     * @param targetClassname The Target Classname of the component.
     *
     * @return A Shell Component Name, or null if not found.
     */
    public static String resolveTargetClassnameToShellComponentName(Context context, String targetClassname) {
        // Works without an instance: every active mapping row is deserialized in provider order
        // and the first mapping that knows the classname supplies the answer. A null cursor or no
        // match gives null.
        Cursor cursor = null;
        try {
        	cursor = context.getContentResolver().query(IASInstallProvider.CONTENT_URI(context),
        		new String[] { Constants.QUERY_ALL_ACTIVE_MAPPINGS }, null, null, null);

        	if (cursor == null) {
        		return null;
        	}

        	while (cursor.moveToNext()) {
                String jsonMapping = cursor.getString(0);
                String intentFilters = cursor.getString(1);
                String activationStatus =  cursor.getString(2);
                String shellManifestInfo = cursor.getString(3);

                TargetMapping mapping = IAPTargetMapping.deserialize(context, jsonMapping, intentFilters,
                		shellManifestInfo, activationStatus);
                String componentName = mapping.getShellComponentName(targetClassname);
                if (componentName != null) {
                	return componentName;
                }
        	}
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }

        return null;
    }

    /**
     * Configures an explicit Intent with the Shell Component Name and Target Intent Extras.
     * Intents without a component are left unchanged.
     *
     * @param context The Context this method is operating in.
     * @param intent The Intent to configure.
     */
    public static void configureIntentWithTargetComponentName(Context context, Intent intent) {
        // Also static and row-by-row like the method above: at the first mapping that knows the
        // component class, the intent is pointed at that mapping's shell package and component and
        // the mapping adds its own extras; later rows are not read.
        if (context == null || intent == null) {
            throw new IllegalArgumentException("This method does not accept null parameters.");
        }

        // Implicit intents are returned untouched; only an explicit class name can be looked up in
        // the mappings.
        if (intent.getComponent() == null) {
            return;
        }

        String targetClassname = intent.getComponent().getClassName();


        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(IASInstallProvider.CONTENT_URI(context),
                new String[] { Constants.QUERY_ALL_ACTIVE_MAPPINGS }, null, null, null);

            if (cursor == null) {
                return;
            }

            while (cursor.moveToNext()) {
                String jsonMapping = cursor.getString(0);
                String intentFilters = cursor.getString(1);
                String activationStatus =  cursor.getString(2);
                String shellManifestInfo = cursor.getString(3);

                TargetMapping mapping = IAPTargetMapping.deserialize(context, jsonMapping, intentFilters,
                	shellManifestInfo, activationStatus);
                String componentName = mapping.getShellComponentName(targetClassname);
                if (componentName != null) {
                	intent.setClassName(mapping.getShellPackageName(), componentName);
                	mapping.configureIntent(targetClassname, intent);
                    return;
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }

    }


    /**
     * Return true if the provided uri's authority is remapped and false otherwise.
     *
     * @param uri The Uri.
     * @return true if the provided uri's authority is remapped and false otherwise.
     */
    public boolean isTargetUri(Uri uri) {
        // Answers with the target-to-shell lookup, so true means the URI's authority belongs to
        // the target; a null URI gives false.
        boolean matches = false;
        if (uri != null) {
            String authority = this.targetMapping.getShellAuthority(uri.getAuthority());
            if (authority != null) {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * Return true if the provided uri's authority is remapped and false otherwise.
     *
     * @param uri The Uri.
     * @return true if the provided uri's authority is remapped and false otherwise.
     */
    public boolean isShellUri(Uri uri) {
        // Uses the shell-to-target lookup, so true means the authority is a shell authority with a
        // target counterpart; a null URI gives false.
        boolean matches = false;
        if (uri != null) {
            String authority = this.targetMapping.getTargetAuthority(uri.getAuthority());
            if (authority != null) {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * Maps a Target Uri to a Shell Uri, if one is associated with this plugin. If no mapping
     * is associated, then the original uri is returned.
     *
     * @param uri the Uri to map, which may be null.
     * @return A Shell Uri or the original uri if it is not a target uri or null if the original uri is null.
     */
    public Uri remapTargetUriToShellUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String authority = this.targetMapping.getShellAuthority(uri.getAuthority());
        if (authority != null) {
            uri = uri.buildUpon().authority(authority).build();
        }
        return uri;
    }

    /**
     * Maps a Naive Shell Uri to a Target Uri, if one is associated with this plugin. If no mapping
     * is associated, then the original uri is returned.
     *
     * @param uri the Uri to map, which may be null.
     * @return A Target Uri or the original uri if it is not a naive shell uri or null if the original uri is null.
     */
    public Uri remapShellUriToTargetUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String authority = this.targetMapping.getTargetAuthority(uri.getAuthority());
        if (authority != null) {
            uri = uri.buildUpon().authority(authority).build();
        }
        return uri;
    }

    @Deprecated
    public Uri remapUri(Uri uri) {
        // Tries the target-to-shell direction first and only falls back to shell-to-target when
        // that lookup finds nothing, so an authority known in both directions is always sent to
        // the shell.
        if (uri == null) {
            return null;
        }

        String authority = this.targetMapping.getShellAuthority(uri.getAuthority());
        if (authority != null) {
            uri = uri.buildUpon().authority(authority).build();
        } else {
            authority = this.targetMapping.getTargetAuthority(uri.getAuthority());
            if (authority != null) {
                uri = uri.buildUpon().authority(authority).build();
            }
        }

        return uri;

    }


    /**
     * Returns a new map with a fresh copy of each filter list, so callers can edit the lists
     * without touching the stored ones; the receiver instances themselves are shared.
     */
    public Map<BroadcastReceiver, List<IntentFilter>> getReceiverIntentFilters() {
        Map<BroadcastReceiver, List<IntentFilter>> toReturn = new HashMap<BroadcastReceiver, List<IntentFilter>>();

        for (BroadcastReceiver receiver : this.receiversAndIntents.keySet()) {
            toReturn.put(receiver, new ArrayList<IntentFilter>(receiversAndIntents.get(receiver)));
        }
        return toReturn;
    }

    /**
     * Remaps an Intent's ProxyParcelable to Target Parcelables for use when
     * sending a Broadcast Intent received from the Android Runtime.
     *
     * @param context Context of ProxyEnvironment
     * @param intent Intent which should have it's proxy parcelables unmapped.
     */
    public void unmapIntent(Context context, Intent intent) {
    	// The context argument is not used; both overloads behave the same.
    	unmapIntent(intent);
    }

    /**
     * Remaps an Intent's ProxyParcelable to Target Parcelables for use when
     * sending a Broadcast Intent received from the Android Runtime.
     *
     * @param intent Intent which should have it's proxy parcelables unmapped.
     */
    public void unmapIntent(Intent intent) {
        // Undoes remapIntent on an incoming intent: first the original intent saved in
        // INTENT_URI_EXTRA is restored, then proxy wrappers are swapped back for their targets. A
        // null intent or an intent with no extras is left as is.
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Set<String> keySet = null;
                try {
                    // If reading the keys throws, the method returns at once and the intent keeps
                    // its current extras.
                    keySet = bundle.keySet();
                } catch (Exception ex) {
                    return;
                }

                if (intent.hasExtra(ProxyEnvironment.INTENT_URI_EXTRA)) {
                    String stringExtra = intent.getStringExtra(ProxyEnvironment.INTENT_URI_EXTRA);
                    try {
                        // Parsed with the same URI_INTENT_SCHEME flag that remapIntent used to
                        // serialize it. The parsed intent's fields are filled in and its extras
                        // replace the current ones; a parse error becomes a RuntimeException.
                        Intent temp = Intent.parseUri(stringExtra, Intent.URI_INTENT_SCHEME);
                        // copy everything over.
                        intent.fillIn(temp, 255);
                        intent.replaceExtras(temp);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                }

                // Keys and values come from the bundle fetched before the restore above, so
                // wrappers that arrived with the intent are still found here even after the extras
                // were replaced.
                for (String key : keySet) {
                    Object value = bundle.get(key);

                    // A single wrapper is replaced by its target under the same key; arrays of
                    // wrappers are unwrapped element by element below.
                    if (value instanceof ParcelableProxy) {
                        intent.removeExtra(key);
                        intent.putExtra(key, ((ParcelableProxy)value).getTarget());

                    } else if (value instanceof ResultReceiver) {
                        // A result receiver stays the platform's ResultReceiver (a plain one once
                        // the intent was parcelled); restoring the extras from the URI form above
                        // dropped it.
                        intent.putExtra(key, (ResultReceiver) value);

                    } else if (value instanceof ResultReceiver[]) {
                        intent.putExtra(key, (ResultReceiver[]) value);

                    } else if (value instanceof ParcelableProxy[]) {
                        intent.removeExtra(key);
                        ParcelableProxy[] proxies = (ParcelableProxy[])value;

                        Parcelable[] targets = new Parcelable[proxies.length];
                        for (int i = 0; i < proxies.length; i++) {
                            targets[i] = proxies[i].getTarget();
                        }

                        intent.putExtra(key, targets);

                    } else if (value instanceof ArrayList) {
                        ArrayList<?> arrayList = (ArrayList<?>)value;
                        if (!arrayList.isEmpty()) {
                            Object arrayListValue = arrayList.get(0);
                            if (arrayListValue instanceof ParcelableProxy) {
                                intent.removeExtra(key);
                                ArrayList<Parcelable> targets = new ArrayList<Parcelable>(arrayList.size());

                                for (int i = 0; i < arrayList.size(); i++)
                                    targets.add(((ParcelableProxy) arrayList.get(i)).getTarget());

                                intent.putExtra(key, targets);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remaps an Intent action associated with the Target Classname to the associated Shell Component.
     * Additional Extras will be added to the Intent.
     *
     * @param context Context
     * @param intent Intent to Remap.
     * @return Same Intent instance, but modified if needed.
     */
    @Override
    public Intent remapIntent(Context context, Intent intent) {
    	return remapIntent(intent);
    }

    /**
     * Remaps an Intent action associated with the Target Classname to the associated Shell Component.
     * Additional Extras will be added to the Intent.
     *
     * @param intent Intent to Remap.
     * @return Same Intent instance, but modified if needed.
     */
    @Override
    public Intent remapIntent(Intent intent) {
        // Rewrites an intent aimed at a target component so it reaches the matching shell
        // component, saves the caller's original intent in INTENT_URI_EXTRA, and wraps Parcelable
        // extras in proxies. Returns the same instance, changed or not; null gives null.
        if (intent == null) {
            return null;
        }

        boolean resolvedToTarget = false;

        String targetClassName = null;

        ComponentName component = intent.getComponent();
        // Serialized before any change so unmapIntent can bring back the caller's own component,
        // data and extras on the receiving side.
        String originalIntent = intent.toUri(Intent.URI_INTENT_SCHEME);
                
        // Explicit intents are resolved by class name alone; implicit ones go through the
        // provider's intent-filter query using the intent's URI form as the selection.
        if (component != null) {
            String componentName = this.getComponentNameByTargetName(component.getClassName());
            if (componentName != null) {
                targetClassName = component.getClassName();
                intent.setClassName(this.targetMapping.getShellPackageName(), componentName);
                intent.putExtra(ProxyEnvironment.INTENT_URI_EXTRA,originalIntent);
                resolvedToTarget = true;
            }
        } else {
            Cursor cursor = null;
            try {
                cursor = this.applicationContext.getContentResolver().query(
                    IASInstallProvider.CONTENT_URI(this.applicationContext),
                    new String[] { Constants.QUERY_INTENT_FILTERS }, intent.toURI(), null, null);

                // Only the first row is used; when that target class has no shell component in
                // this mapping, the intent stays unresolved and no extras are wrapped.
                if (cursor != null && cursor.moveToNext()) {

                    String tempTargetClassName = cursor.getString(0);
                    String shellComponent = getComponentNameByTargetName(tempTargetClassName);
                    if (shellComponent != null) {
                        targetClassName = tempTargetClassName;
                        intent.setClassName(this.targetMapping.getShellPackageName(), shellComponent);
                        intent.putExtra(ProxyEnvironment.INTENT_URI_EXTRA,originalIntent);
                        resolvedToTarget = true;
                    }

                } else {
                    // The first cursor is closed here because the variable may be reused for a
                    // second query; the finally block closes whichever cursor it holds at the end.
                    if (cursor != null) {
                        cursor.close();
                    }

                    // Second attempt for implicit intents: the data URI's MIME type is looked up,
                    // through the shell authority when the URI names a target authority, and the
                    // filter query runs again with that type set.
                    Uri contentProviderUri = intent.getData();
                    if (contentProviderUri != null) {
                        if (isTargetUri(contentProviderUri)) {
                            contentProviderUri = ProxyEnvironment.getInstance().remapUri(intent.getData());
                        }
                        String mimeType = this.applicationContext.getContentResolver().getType(contentProviderUri);
                        if (mimeType != null) {
                            // The type stays set on the intent even when the second query finds
                            // nothing.
                            intent.setType(mimeType);
                            cursor = this.applicationContext.getContentResolver().query(
                                IASInstallProvider.CONTENT_URI(this.applicationContext),
                                new String[] { Constants.QUERY_INTENT_FILTERS }, intent.toURI(), null, null);

                            if (cursor != null && cursor.moveToNext()) {
                                String tempTargetClassName = cursor.getString(0);
                                String shellComponent = getComponentNameByTargetName(tempTargetClassName);
                                if (shellComponent != null) {
                                    targetClassName = tempTargetClassName;
                                    intent.setClassName(this.targetMapping.getShellPackageName(), shellComponent);
                                    intent.putExtra(ProxyEnvironment.INTENT_URI_EXTRA,originalIntent);
                                    resolvedToTarget = true;
                                }
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {}
                }
            }
        }

        Bundle bundle = intent.getExtras();

        // ok check for Parcelable Proxies ...
        if (bundle != null && resolvedToTarget) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof IASResultReceiver) {
                    IASResultReceiver parcelableValue = (IASResultReceiver)value;
                    intent.removeExtra(key);
                    intent.putExtra(key, parcelableValue.getProxy());
                } else if (value instanceof IASResultReceiver[]) {
                    IASResultReceiver[] parcelableValue = (IASResultReceiver[])value;
                    intent.removeExtra(key);
                    ResultReceiverProxy[] proxies = new ResultReceiverProxy[parcelableValue.length];
                    for (int i = 0; i < parcelableValue.length; i++)
                        proxies[i] = parcelableValue[i].getProxy();
                    intent.putExtra(key, proxies);
                } else if (value instanceof Parcelable && !(value instanceof ParcelableProxy)) {
                    Parcelable parcelableValue = (Parcelable)value;
                    intent.removeExtra(key);
                    intent.putExtra(key, new ParcelableProxy(parcelableValue));
                } else if (value instanceof Parcelable[] && !(value instanceof ParcelableProxy[])) {
                    Parcelable[] parcelableValue = (Parcelable[])value;
                    intent.removeExtra(key);
                    ParcelableProxy[] proxies = new ParcelableProxy[parcelableValue.length];
                    for (int i = 0; i < parcelableValue.length; i++)
                        proxies[i] = new ParcelableProxy(parcelableValue[i]);
                    intent.putExtra(key, proxies);
                } else if (value instanceof ArrayList) {
                    ArrayList<?> arrayList = (ArrayList<?>)value;
                    if (!arrayList.isEmpty()) {
                        Object arrayListValue = arrayList.get(0);
                        if (arrayListValue instanceof IASResultReceiver) {
                            intent.removeExtra(key);
                            ArrayList<ResultReceiverProxy> proxies = new ArrayList<ResultReceiverProxy>(arrayList.size());
                            for (int i = 0; i < arrayList.size(); i++)
                                proxies.add(((IASResultReceiver)arrayList.get(i)).getProxy());
                            intent.putExtra(key, proxies);
                        } else if (arrayListValue instanceof Parcelable && !(arrayListValue instanceof ParcelableProxy)) {
                            intent.removeExtra(key);
                            ArrayList<Parcelable> proxies = new ArrayList<Parcelable>(arrayList.size());
                            for (int i = 0; i < arrayList.size(); i++)
                                proxies.add(new ParcelableProxy((Parcelable)arrayList.get(i)));

                            intent.putExtra(key, proxies);
                        }
                    }
                }
            }

        }

        // Runs after the wrapping loop, so extras added by the mapping here are never wrapped.
        if (targetClassName != null) {
            this.targetMapping.configureIntent(targetClassName, intent);
        }

        return intent;
    }

    /**
     * Maps a ComponentName associated with a Shell Component Name to the Target
     * Classname.
     *
     * @param componentName the ComponentName to map.
     * @return the mapped ComponentName or the original ComponentName if it is not a shell
     * component name or null if componentName is null.
     */
    public ComponentName mapComponentName(ComponentName componentName) {
        // Keeps the given package and swaps only the class name: shell component s1 in package p
        // with target name t1 becomes (p, t1); names without a mapping come back unchanged.
        if (componentName == null) {
            return null;
        }

        String targetName = this.getTargetNameByComponentName(componentName.getClassName());
        if (targetName != null) {
            componentName = new ComponentName(componentName.getPackageName(), targetName);
        }

        return componentName;
    }


    /**
     * Remaps a ComponentName Target Classname to an associated Shell Component.
     *
     * @param componentName the ComponentName to remap
     * @return the remapped ComponentName or the original ContentName if a mapping does not exist
     * or null if componentName is null.
     */
    @Override
    public ComponentName remapComponentName(ComponentName componentName) {
        // Unlike mapComponentName, a hit also replaces the package with the shell package, so a
        // target (p, t1) becomes (shell package, s1).
        if (componentName == null) {
            return null;
        }
        String componentString = this.getComponentNameByTargetName(componentName.getClassName());
        if (componentString != null) {
            componentName = new ComponentName(this.targetMapping.getShellPackageName(), componentString);
        }

        return componentName;
    }

    /**
     * Maps an ActivityInfo associated with a Shell Component Name to the Target
     * Classname.
     *
     * @param info the ActivityInfo to map, which may be null.
     */
    public void mapActivityInfo(ActivityInfo info) {
        // Edits the given object in place; a name with no target entry is kept.
        if (info != null) {
            String targetName = this.getTargetNameByComponentName(info.name);
            if (targetName != null) {
                info.name = targetName;
            }
        }
    }

    /**
     * Remaps a ActivityInfo Target Classname to an associated Shell Component.
     *
     * @param info the ActivityInfo to remap, which may be null.
     */
    public void remapActivityInfo(ActivityInfo info) {
        // Edits the given object in place, turning a target class name into its shell component
        // name when one exists.
        if (info != null) {
            String componentName = this.getComponentNameByTargetName(info.name);
            if (componentName != null) {
                info.name = componentName;
            }
        }
    }

    /**
     * Maps any ComponentName in the PackageInfo from a the Shell Component Name to the Target Classname.
     *
     * @param pkgInfo The PackageInfo to map.
     */
    @Override
    public void mapPackageInfo(PackageInfo pkgInfo) {
        // Rewrites every activity, service, provider and receiver name in place from shell to
        // target; null arrays are skipped and unknown names are kept.
        if (pkgInfo != null) {
            if (pkgInfo.activities != null) {
                for (ActivityInfo info : pkgInfo.activities) {
                    String targetName = this.getTargetNameByComponentName(info.name);
                    if (targetName != null) {
                        info.name = targetName;
                    }
                }
            }
            if (pkgInfo.services != null) {
                for (ServiceInfo info : pkgInfo.services) {
                    String targetName = this.getTargetNameByComponentName(info.name);
                    if (targetName != null) {
                        info.name = targetName;
                    }
                }
            }
            if (pkgInfo.providers != null) {
                for (ProviderInfo info: pkgInfo.providers) {
                    String targetName = this.getTargetNameByComponentName(info.name);
                    if (targetName != null) {
                        info.name = targetName;
                    }
                }
            }
            if (pkgInfo.receivers != null) {
                for (ActivityInfo info : pkgInfo.receivers) {
                    String targetName = this.getTargetNameByComponentName(info.name);
                    if (targetName != null) {
                        info.name = targetName;
                    }
                }
            }
        }
    }

    /**
     * Remaps a PackageInfo containing Target Classnames to an associated Shell Components,
     * if a mapping exists.
     *
     * @param pkgInfo the PackageInfo to remap, which may be null.
     */
    public void remapPackageInfo(PackageInfo pkgInfo) {
        // The reverse of mapPackageInfo over the same four arrays: each target class name with a
        // shell entry is replaced in place.
        if (pkgInfo != null) {
            if (pkgInfo.activities != null) {
                for (ActivityInfo info : pkgInfo.activities) {
                    String componentName = this.getComponentNameByTargetName(info.name);
                    if (componentName != null) {
                        info.name = componentName;
                    }
                }
            }

            if (pkgInfo.services != null) {
                for (ServiceInfo info : pkgInfo.services) {
                    String componentName = this.getComponentNameByTargetName(info.name);
                    if (componentName != null) {
                        info.name = componentName;
                    }
                }
            }

            if (pkgInfo.providers != null) {
                for (ProviderInfo info: pkgInfo.providers) {
                    String componentName = this.getComponentNameByTargetName(info.name);
                    if (componentName != null) {
                        info.name = componentName;
                    }
                }
            }

            if (pkgInfo.receivers != null) {
                for (ActivityInfo info : pkgInfo.receivers) {
                    String componentName = this.getComponentNameByTargetName(info.name);
                    if (componentName != null) {
                        info.name = componentName;
                    }
                }
            }
        }
    }

    /**
     * Maps a ComponentInfo associated with a Shell Component Name to the Target
     * Classname.
     *
     * @param info the ComponentInfo to map, which may be null.
     */
    @Override
    public void mapComponentInfo(ComponentInfo info) {
        // Same in-place rule as mapActivityInfo, for any component type.
        if (info != null) {
            String targetName = this.getTargetNameByComponentName(info.name);
            if (targetName != null) {
                info.name = targetName;
            }
        }
    }

    /**
     * Remaps a ComponentInfo Target Classname to an associated Shell Component.
     *
     * @param info the ComponentInfo to remap, which may be null.
     */
    public void remapComponentInfo(ComponentInfo info) {
        if (info != null) {
            String componentName = this.getComponentNameByTargetName(info.name);
            if (componentName != null) {
                info.name = componentName;
            }
        }
    }

    /**
     * Returns an Android default SharedPreference for use by the IAS Runtime.
     *
     * @param context A Context.
     * @return An Android default SharedPreference for use by the IAS Runtime.
     */
    public static SharedPreferences getSharedPreference(Context context) {
        // Every call opens the same private preference file, so all runtime classes share one
        // store.
        return context.getSharedPreferences(ProxyEnvironment.INSIGHT_SHARED_PREFERENCE_FILENAME,
            ProxyEnvironment.INSIGHT_SHARED_PREFERENCE_MODE);
    }

    
    /**
     * Returns the Target packagename of the Target process.
     *
     * @return the Target packagename of the Target process.
     */
    @Override
    public String getTargetPackageName() {
        return this.targetMapping.getTargetPackageName();
    }
    
    /**
     * Returns the Shell packagename of the Target process.
     *
     * @return the Shell packagename of the Target process.
     */
    @Override
    public String getShellPackageName() {
    	// Comes from the running app rather than from the mapping, so it is available even when
    	// the mapping is null.
    	return this.applicationContext.getPackageName();
    }
    
    /**
     * Returns the Target ActivityInfo, if any, for the provided
     * Target classname.
     *
     * @param classname The target classname to search for.
     *
     * @return the Target ActivityInfo for the provided Target classname,
     * or null if none matches.
     */
    @Override
    public ActivityInfo getTargetActivityInfo(String classname) {
        return this.targetMapping.getTargetActivityInfo(classname);
    }
    
    /**
     * Returns Filesystem path to the plugin resource file.
     * 
     * @return Filesystem path to the plugin resource file.
     */
    public String getTargetPackageCodePath() {
        // The same path the constructor hands to getResourcesForApplication and getTargetPackage
        // parses in proxy mode.
        return this.targetMapping.getTargetFileNames().getResourceFile();
    }
    
  
    /**
     * Gets the Intent associated with starting the parent activity of the Target Android
     * Component, if specified. Will return null if not specified.
     *
     * @param classname The Target classname of the Android Component.
     * @return The Intent associated with starting the parent activity of the specified target component or
     * null if no parent activity was specified in the Target Manifest.
     */
    public Intent getParentActivityIntent(String classname) {
    	// The parent intent from the mapping is passed through remapIntent so it starts the shell
    	// component; null when no parent was declared.
    	Intent toReturn = this.targetMapping.getParentActivityIntent(classname);
    	if (toReturn != null) {
    		toReturn = remapIntent(toReturn);
    	}
    	return toReturn;
    }

    
    // Use the Context independent version.
    @Override
    @Deprecated
    public Drawable getActivityIcon(Context context, ComponentName activityName)
            throws NameNotFoundException {
        return getActivityIcon(activityName);
    }

    @Override
    public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
        // Accepts either a shell or a target name: the shell-to-target lookup is tried first and
        // the given class name is used when it fails. The icon id is read from the app's own
        // resources, not targetResources; an id of 0 gives the platform's default app icon.
        String searchComponent = this.targetMapping.getTargetComponentName(activityName.getClassName());
        if (searchComponent == null) {
            searchComponent = activityName.getClassName();
        }
        this.runtimeConfigCollector.reset();
        this.targetMapping.runtimeConfigurationPreOnCreate(searchComponent, this.runtimeConfigCollector);
        if (this.runtimeConfigCollector.iconResourceId != 0) {
            return applicationContext.getResources().getDrawable(runtimeConfigCollector.iconResourceId);
        } else {
            return applicationContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        }
    }
    
    // Use the Context independent version.
    @Deprecated
    public int getActivityIconResId(Context context, ComponentName activityName) {
        return getActivityIconResId(activityName);
    }
   
    @Override
    public int getActivityIconResId(ComponentName activityName) {
        // Same lookup as getActivityIcon, returning the resource id itself; 0 from the mapping
        // becomes the platform's default app icon id.
        String searchComponent = this.targetMapping.getTargetComponentName(activityName.getClassName());
        if (searchComponent == null) {
            searchComponent = activityName.getClassName();
        }
        this.runtimeConfigCollector.reset();
        this.targetMapping.runtimeConfigurationPreOnCreate(searchComponent, this.runtimeConfigCollector);
        if (this.runtimeConfigCollector.iconResourceId != 0) {
            return runtimeConfigCollector.iconResourceId;
        } else {
            return android.R.drawable.sym_def_app_icon;
        }
    }
    
    @Deprecated
    public int getUIOptions(Context context, ComponentName activityName) {
        return getUIOptions(activityName);
    }
    
    @Deprecated
    public int getUIOptions(ComponentName activityName) {
        // Same lookup as the icon methods; the only option reported is split action bar when
        // narrow, otherwise 0.
        String searchComponent = this.targetMapping.getTargetComponentName(activityName.getClassName());
        if (searchComponent == null) {
            searchComponent = activityName.getClassName();
        }
        this.runtimeConfigCollector.reset();
        this.targetMapping.runtimeConfigurationPreOnCreate(searchComponent, this.runtimeConfigCollector);

        
        return this.runtimeConfigCollector.splitActionBarWhenNarrow  ? ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW : 0;
    }
    
   // Use the Context independent version.
   @Override
   @Deprecated
   public List<Pair<String,Integer>> resolveTargetToComponentNames(Context context, Intent intent) {
       return resolveTargetToComponentNames(intent);
   }
      
    @Override
    public List<Pair<String,Integer>> resolveTargetToComponentNames(Intent intent) {
        // Returns every provider row for the intent as a pair of column 0, a name string, and
        // column 1, an integer; a null cursor gives an empty list. The intent must be non-null,
        // since its URI form is the query selection.
        List<Pair<String,Integer>> toReturn = new ArrayList<Pair<String,Integer>>();

        Cursor cursor = null;
        try {
            cursor = this.applicationContext.getContentResolver().query(
                IASInstallProvider.CONTENT_URI(this.applicationContext),
                new String[] { Constants.QUERY_INTENT_FILTERS }, intent.toURI(), null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    toReturn.add(Pair.create(cursor.getString(0), cursor.getInt(1)));
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }

        return toReturn;
    }
    
    // Use the Context independent version.
    @Override 
    @Deprecated
    public List<ResolveInfo> queryIntentActivities(Context context, Intent intent, int flags) {
    	return queryIntentActivities(intent, flags);
    }
    
    @Override 
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        // Matches the intent against every intent filter of the target package, parsed again on
        // each call. An activity whose several filters all match yields one ResolveInfo per
        // filter; no match gives an empty list.
        List<ResolveInfo> toReturn = new ArrayList<ResolveInfo>();

        PackageParser.Package targetPkg = this.getTargetPackage(this.applicationContext);

        if (targetPkg.activities != null) {
            for (final PackageParser.Activity activityInfo : targetPkg.activities) {
                if (activityInfo.intents != null) {
                    for (final IntentFilter activityIntentFilter : activityInfo.intents) {
                        // IntentFilter.match returns a negative code when the filter rejects the
                        // intent and a positive match category when it accepts, so only positive
                        // results are kept.
                        final int result = activityIntentFilter.match(intent.getAction(),
                            intent.getType(), intent.getScheme(),
                            intent.getData(), intent.getCategories(),
                            "");
                        if (result > 0) {
                            final ResolveInfo resolveInfo = new ResolveInfo();
                            resolveInfo.activityInfo = activityInfo.info;
                            resolveInfo.filter = activityIntentFilter;

                            // get the target class name...
                            final String targetClassname = activityInfo.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
                            if (targetClassname != null) {
                                resolveInfo.activityInfo.name = targetClassname;
                            }

                            resolveInfo.filter = activityIntentFilter;
                            resolveInfo.labelRes = activityInfo.info.labelRes;
                            resolveInfo.icon = activityInfo.info.icon;
                            resolveInfo.isDefault = activityIntentFilter.hasCategory(
                                    Intent.CATEGORY_DEFAULT);
                            resolveInfo.match = result;
                            resolveInfo.nonLocalizedLabel = activityInfo.info
                                    .nonLocalizedLabel;
                            resolveInfo.preferredOrder = 0;
                            resolveInfo.priority = activityIntentFilter.getPriority();
                            toReturn.add(resolveInfo);
                        }
                    }
                }
            }
        }

        return toReturn;
    }
    
    
    // get the Target package files.
    private PackageParser.Package getTargetPackage(Context context) {
    	// Parses a fresh package each call. In proxy mode, IAS activity or service wrappers are
    	// swapped for the real platform object before the target resource file is parsed;
    	// otherwise the app's own package is parsed.
    	PackageParser.Package pkg;
        if (this.isProxyEnv) {
            if (context instanceof IASActivity) {
                context = ((IASActivity) context).getActivity();
            } else if (context instanceof IASService) {
                context = ((IASService) context).getService();
            }
            PackageParser packageParser = new PackageParser();
            pkg = packageParser.parsePackage(context, new File(this.targetMapping.getTargetFileNames().getResourceFile()),this.decompressXML, false, 0);
        } else {
            PackageParser pkgParser = new PackageParser();
            pkg = pkgParser.parsePackage(context, this.decompressXML, true, 0);
        }
        
    	return pkg;
    }

    /**
     * Parses a IAP target plugin and returns a IAPTargetMapping that describes its
     * components and how to remap intents sent between it and its Shell.
     *
     * @return the mapping of the parsed target.
     */
    public static IAPTargetMapping parseTarget(Context appContext, ArrayList<File> targetFilesList) {

    	// Builds and returns a mapping for a plugin made of the given files, persisting it only
    	// when mapping succeeded, so callers must check isMappingFailed. The list must be non-null
    	// and non-empty; getTargetFiles then checks the file types.
    	if (appContext == null || targetFilesList == null || targetFilesList.isEmpty()) {
    		throw new IllegalArgumentException("This method does not accept null parameters.");
    	}

        TargetFiles targetFiles = getTargetFiles(targetFilesList);

        boolean decompressXML = false;
        Cursor cursor = null;
        IAPTargetParser parser = null;
        try {
            // A persisted shell context is read back from the provider when one exists; otherwise
            // the shell manifest is parsed from scratch below.
            cursor = appContext.getContentResolver().query(IASInstallProvider.CONTENT_URI(appContext),
                new String[] { Constants.QUERY_SHELL_CONTEXT }, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                Log.i(ProxyEnvironment.class.getSimpleName(),"Successfully queried Shell Context");
                String manifestInfoArray = cursor.getString(cursor.getColumnIndexOrThrow(
                    IASInstallProvider.COLUMN_SHELL_PLACEHOLDER_ARRAY));
                String manifestTemplateString = cursor.getString(cursor.getColumnIndexOrThrow(
                    IASInstallProvider.COLUMN_SHELL_TEMPLATE));
                String decompressXMLString = cursor.getString(cursor.getColumnIndexOrThrow(
                	IASInstallProvider.COLUMN_SHELL_DECOMPRESS_XML));
                
                // Anything other than "true", ignoring case, including a null column, gives false.
                decompressXML = Boolean.parseBoolean(decompressXMLString);

                ShellManifestTemplate template = ShellManifestTemplate.deserialize(manifestTemplateString);

                ArrayList<ShellManifestInfo> manifestInfos = new ArrayList<ShellManifestInfo>();
                try {
                    // The placeholder column holds a JSON array of strings, each a serialized
                    // ShellManifestInfo; malformed JSON becomes a RuntimeException.
                    JSONArray jsonManifestInfoArray = new JSONArray(new JSONTokener(manifestInfoArray));
                    for (int i = 0; i < jsonManifestInfoArray.length(); i++) {
                        manifestInfos.add(ShellManifestInfo.deserialize(jsonManifestInfoArray.getString(i)));
                    }
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }

                ShellContext shellContext = new ShellContext(manifestInfos, template, decompressXML);
                // Same check as in initialize: no managed processes means the stored context was
                // read incorrectly, so the manifest is parsed again with manual decompression and
                // the new context replaces the stored one.
                if (shellContext.getManagedProcessNames().isEmpty()) {
                    // potential issue with on-the-fly XML decompression.
                    Log.w(ProxyEnvironment.class.getSimpleName(),
                            "AssetManager.openXmlResourceParser apears to have returned the wrong file. "
                                    + "Attempting to parse again with manual XML decompression.");
                	PackageParser pkgParser = new PackageParser();
                    PackageParser.Package shellPkg = pkgParser.parsePackage(appContext, true, true, 0);
                    shellContext = ShellContext.initialize(shellPkg, true);
                    shellContext.persist(appContext);
                }
                
                parser = new IAPTargetParser(appContext, shellContext);
            }

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
        
        // Reached when the provider returned nothing: the shell manifest is parsed, retried with
        // manual decompression if needed, and persisted before the target is parsed.
        if (parser == null) {
            Log.i(ProxyEnvironment.class.getSimpleName(),"Performing first parse of the Host AndroidManifest.xml file.");
        	// we have not been setup yet, so we are going to have to rebuild the Shell Env.
        	PackageParser pkgParser = new PackageParser();
            PackageParser.Package shellPkg = pkgParser.parsePackage(appContext, false, true, 0);
            ShellContext shellContext = ShellContext.initialize(shellPkg, false);
            if (shellContext.getManagedProcessNames().isEmpty()) {
                // potential issue with on-the-fly XML decompression.
                Log.w(ProxyEnvironment.class.getSimpleName(),
                        "AssetManager.openXmlResourceParser apears to have returned the wrong file. "
                                + "Attempting to parse again with manual XML decompression.");
                shellPkg = pkgParser.parsePackage(appContext, true, true, 0);
                shellContext = ShellContext.initialize(shellPkg, true);
            }
            shellContext.persist(appContext);

            parser = new IAPTargetParser(appContext, shellContext);
            
            // flush some useful info for debugging.
            StringBuilder builder = new StringBuilder();
            // The collected process names are only logged, separated by spaces.
            if (parser.getShellContext() != null && parser.getShellContext().getManagedProcessNames() != null) {
                for (String s : parser.getShellContext().getManagedProcessNames()) {
                    builder.append(s).append(" ");
                }
            }

            Log.i(ProxyEnvironment.class.getSimpleName(),"Completed first parse of the Host AndroidManifest.xml file." +
                    " Found the following managed processes: " + builder.toString());

        }

        ApplicationInfo ai = null;
        try {
            ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Unable to retireve METADATA for current package: " + appContext.getPackageName());
        }
        
        // Signature verification is on unless the metadata turns it off; the two mismatch flags
        // default to false, as in initialize.
        boolean isSignatureVerification = true;

        if (ai.metaData != null && ai.metaData.containsKey(Constants.IS_SIGNATURE_VERIFICATION)) {
            isSignatureVerification = ai.metaData.getBoolean(Constants.IS_SIGNATURE_VERIFICATION);
        }

        if (isSignatureVerification) {
            Log.i(ProxyEnvironment.class.getSimpleName(), "Signature Verification is enabled.");
        } else {
            Log.i(ProxyEnvironment.class.getSimpleName(), "Signature Verification is NOT enabled.");
        }

        boolean configChangesMissmatchesIgnored = false;
        if (ai.metaData != null && ai.metaData.containsKey(Constants.APP_META_DATA_IGNORE_CONFIGCHANGES_MISSMATCH)) {
            configChangesMissmatchesIgnored = ai.metaData.getBoolean(Constants.APP_META_DATA_IGNORE_CONFIGCHANGES_MISSMATCH);
        }

        boolean permissionMissmatchesIgnored = false;
        if (ai.metaData != null && ai.metaData.containsKey(Constants.APP_META_DATA_IGNORE_PERMISSION_MISSATCH)) {
            permissionMissmatchesIgnored = ai.metaData.getBoolean(Constants.APP_META_DATA_IGNORE_PERMISSION_MISSATCH);
        }


        IAPTargetMapping mapping = parser.parseIAP(targetFiles, isSignatureVerification, configChangesMissmatchesIgnored, permissionMissmatchesIgnored);
        if (!mapping.isMappingFailed()) {
            Log.i(ProxyEnvironment.class.getSimpleName(), "Target IAP Parse completed successfully.");
            mapping.persist(appContext);
        } else {
            // The failure id is logged only when the mapping gives a reason; problems are joined
            // with "; " for the log line.
            String failureReason = "";
            if (mapping.getFailureReason() != null) {
                failureReason = Integer.toString(mapping.getFailureReason().getId());
            }

            StringBuilder builder = new StringBuilder();
            for (String problem : mapping.getMatchProblems()) {
                builder.append(problem).append("; ");
            }

            Log.i(ProxyEnvironment.class.getSimpleName(),
                    "Target IAP Parse failed. Failure reason id: " + failureReason + ". "
                            +  "Match Problems: " + builder.toString());
        }
        return mapping;
    }

    /**
     * One file must end in .iap; several files must be exactly one .res and at least one .jar, and
     * any other extension throws. [a.res, b.jar, c.jar] gives TargetFiles(a.res, [b.jar, c.jar]);
     * [x.iap, y.jar] and a lone a.res both throw.
     */
    private static TargetFiles getTargetFiles(List<File> targetFilesList) {
        TargetFiles targetFiles = null;
        if (targetFilesList.size() == 1) {
            // Locale.ENGLISH keeps the uppercase conversion independent of the device locale, so a
            // lowercase "i" always becomes "I" and ".iap" is recognised everywhere.
            if (!targetFilesList.get(0).getName().toUpperCase(Locale.ENGLISH).endsWith(".IAP")) {
                throw new IllegalArgumentException("Expect targetFiles that end with .iap,.res, or .jar. Found: "
                    + targetFilesList.get(0).getAbsolutePath());
            } else {
                targetFiles = new TargetFiles(targetFilesList.get(0).getAbsolutePath());
            }
        } else {
            String resFile = null;
            ArrayList<String> dexFiles = new ArrayList<String>();

            for (File targetFile : targetFilesList) {
                if (targetFile.getName().toUpperCase(Locale.ENGLISH).endsWith(".RES")) {
                    if (resFile == null) {
                        resFile = targetFile.getAbsolutePath();
                    } else {
                        throw new IllegalArgumentException("Expecting a single .res file. Found multiple.");
                    }
                } else if (targetFile.getName().toUpperCase(Locale.ENGLISH).endsWith(".JAR")) {
                    dexFiles.add(targetFile.getAbsolutePath());
                } else {
                    throw new IllegalArgumentException("Expect targetFiles that end with .iap,.res, or .jar. Found: "
                        + targetFile.getAbsolutePath());
                }
            }

            // Covers lists of only .res files or only .jar files, which pass the loop but lack one
            // of the two parts.
            if (resFile == null || dexFiles.isEmpty()) {
                throw new IllegalArgumentException("A target consists of one res file and one or more dex files.");
            }

            targetFiles = new TargetFiles(resFile, dexFiles);
        }
        return targetFiles;
    }

    /**
     * Parses a single IAP target plugin file.
     *
     * @return the mapping of the parsed target.
     */
    public static IAPTargetMapping parseIAP(Context appContext, File targetIAP) {

        // Wraps the single file in a list, so the file must end in .iap or parseTarget rejects it.
        if (appContext == null || targetIAP == null) {
            throw new IllegalArgumentException("This method does not accept null parameters.");
        }

        ArrayList<File> targetFiles = new ArrayList<File>();
        targetFiles.add(targetIAP);

        return ProxyEnvironment.parseTarget(appContext, targetFiles);
    }

    /**
     * Activate and have a Parsed Target IAP take over the process. <b>NOTE</b>: this method
     * should never be called by developers. Calling this method from developer code can cause
     * application breakage and is <b>not</b> supported.
     *
     * @param appContext
     * @param targetPkg
     */
    public static IAPTargetMapping activateTarget(Context appContext, String targetPkg) {
        // Delegates with false as the final flag, where initialize's activation calls pass true.
        return TargetActivator.activateTarget(appContext, targetPkg, false);
    }


    // called by most ProxyEnvironment proxy classes.
    public void configureActivityPreOnCreate(String targetClassname, Activity activity) {
    	// Builds a runtime configuration around the activity and this environment and lets the
    	// mapping apply the target's settings before onCreate.
    	RuntimeConfiguration runtimeConfig = RuntimeConfigurationFactory.getInstance(activity, this);
        this.targetMapping.runtimeConfigurationPreOnCreate(targetClassname, runtimeConfig);
    }


    public void configureActivityPostOnCreate(String targetClassname, Activity activity) {
    	// Same as configureActivityPreOnCreate, but applies the settings that must follow
    	// onCreate.
    	RuntimeConfiguration runtimeConfig = RuntimeConfigurationFactory.getInstance(activity, this);
        this.targetMapping.runtimeConfigurationPostOnCreate(targetClassname, runtimeConfig);
    }

    public void configureApplication(Application app) {
        // Hands the application object to the mapping for its application-level configuration;
        // requires a non-null mapping.
        this.targetMapping.runtimeConfiguration(app);
    }


    public ApplicationLifecycleCallback getApplicationLifecycleCallback() {
        // Each lifecycle getter returns null when no factory was named in the metadata or the
        // process was unmanaged.
        return this.callbackFactory != null ? this.callbackFactory.getApplicationLifecycleCallback() : null;
    }

    public ActivityLifecycleCallback getActivityLifecycleCallback() {
        return this.callbackFactory != null ? this.callbackFactory.getActivityLifecycleCallback() : null;
    }

    public ServiceLifecycleCallback getServiceLifecycleCallback() {
        return this.callbackFactory != null ? this.callbackFactory.getServiceLifecycleCallback() : null;
    }

    public ContentProviderLifecycleCallback getContentProviderLifecycleCallback() {
        return this.callbackFactory != null ? this.callbackFactory.getContentProviderLifecycleCallback() : null;
    }

    public ReceiverLifecycleCallback getReceiverLifecycleCallback() {
        return this.callbackFactory != null ? this.callbackFactory.getReceiverLifecycleCallback() : null;
    }

    /**
     * Get the {@link TargetFiles files} that comprise the target of this environment.
     * @return the {@link TargetFiles} instance of the target mapping.
     */
    public TargetFiles getTargetFiles() {
        // Returns the same TargetFiles the constructor used for the dex files and resources.
        return this.targetMapping.getTargetFileNames();
    }

}
