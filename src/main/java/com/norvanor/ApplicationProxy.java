/*
 * Serves as the app's Application and, on creation, builds a target IASApplication to which it
 * forwards lifecycle, callback-registration and activity-start calls. If the ProxyEnvironment
 * cannot be initialized, it loads a target named in the package meta-data, if any. Otherwise it
 * configures itself through the environment and loads the environment's configured target or a
 * default class name. After initialization, resources, assets, theme and class loader come from
 * the environment's target resources and dex class loader. Most forwards fall back to the
 * superclass while target is null, and the proxy-prefixed methods give the target direct access to
 * base Application behaviour.
 */
package com.norvanor;

import android.R;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.norvanor.adapters.ApplicationProxyAdapter;
import com.norvanor.callbacks.ApplicationLifecycleCallback;
import com.norvanor.util.Constants;

import java.lang.reflect.Field;

public class ApplicationProxy extends Application implements ApplicationProxyAdapter {

    /**
     * Stays null when neither meta-data nor the environment yields a class to load.
     */
    private IASApplication target;
    /**
     * Built on the first getResources call once target resources exist, then returned on later
     * calls.
     */
    private ResourcesProxy resourcesProxy;
    /**
     * Built lazily by getTheme from the target resources and cached.
     */
    private Resources.Theme theme;
    /**
     * The last id passed to setTheme; 0 means none was set, and getTheme then picks a platform
     * default by SDK level.
     */
    private int themeResId;
    private ApplicationLifecycleCallback lifecycleCallback;

    @Override
    public void onCreate() {
        // The base onCreate runs before the environment is touched.
        super.onCreate();
        
        if (!ProxyEnvironment.isInitalized()) {
            ProxyEnvironment.initialize(this);
        }

        // The second check catches a failed initialization attempt and switches to the meta-data
        // path.
        if (!ProxyEnvironment.isInitalized()) {
            // Check for MetaData
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(getPackageName(), 
                           PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Unable to retireve METADATA for current package: " + getPackageName());
            }
            
            String targetApplicationClassname = null;
            // Missing meta-data or a missing key leaves the name null, so no target is loaded
            // here.
            if (ai.metaData != null) {
                targetApplicationClassname = ai.metaData.getString(Constants.APP_META_DATA_APPLICATION);
            }
            if (targetApplicationClassname != null) {
                // At this point getClassLoader returns the superclass loader, because the override
                // returns the dex loader only once the environment is initialized.
                loadTargetApplication(targetApplicationClassname, this.getClassLoader());
            }
        } else {
            ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
            proxyEnv.configureApplication(this);
            this.lifecycleCallback = proxyEnv.getApplicationLifecycleCallback();
            // The callback sees this application before any target object exists.
            if (this.lifecycleCallback != null) { this.lifecycleCallback.onApplicationCreate(this); }
            String targetClassname = proxyEnv.getTargetApplicationClassname();
            if (targetClassname != null) {
                loadTargetApplication(targetClassname, proxyEnv.getDexClassLoader());
            } else {
                // Attempt to load IASGeneratedApplication first
                try {
                    loadTargetApplication("com.norvanor.IASGeneratedApplication", proxyEnv.getDexClassLoader());
                } catch (RuntimeException ex) {
                    // Any RuntimeException from the generated class, including a wrong-type
                    // ClassCastException, is logged as a warning, and the base IASApplication name
                    // is tried next. A failure there propagates out of onCreate.
                    Log.w(ApplicationProxy.class.getSimpleName(), ex.getMessage(), ex);
                    loadTargetApplication("com.norvanor.IASApplication", proxyEnv.getDexClassLoader());
                }
            }
        }
    }

    /**
     * Instantiates the named class through the given loader, requires it to extend IASApplication,
     * links it back to this proxy and runs its onCreate at once. Checked reflection failures are
     * rethrown as RuntimeException with the original message, which is what the fallback in
     * onCreate catches.
     */
    private void loadTargetApplication(String targetApplicationClassname, ClassLoader classloader) {
        try {
            Class<? extends IASApplication> targetClass =
                classloader.loadClass(targetApplicationClassname)
                    .asSubclass(IASApplication.class);
            this.target = targetClass.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (InstantiationException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IllegalAccessException exp) {
            throw new RuntimeException(exp.getMessage(), exp);
        }
        this.target.setApplicationProxy(this);
        this.target.onCreate();
    }
    
    @Override
    public void proxyOnTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTerminate() {
        // With no target, platform behaviour runs directly instead of being forwarded.
        if (this.target != null) { this.target.onTerminate(); } else { super.onTerminate(); }
    }

    @Override
    public void proxyOnLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onLowMemory() {
        if (this.target != null) { this.target.onLowMemory(); } else { super.onLowMemory(); }
    }

    @Override
    public void proxyOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (this.target != null) { this.target.onConfigurationChanged(newConfig); } else { super.onConfigurationChanged(newConfig); }
    }

    @Override
    public ClassLoader getClassLoader() {
        // Classes are resolved through the dex loader after initialization and through the
        // platform loader before it.
        return ProxyEnvironment.isInitalized() ? 
            ProxyEnvironment.getInstance().getDexClassLoader() :
                super.getClassLoader();
    }
    
    public IASApplication getTarget() {
        return this.target;
    }
    
    // Inject ResourcesProxy for access to current target's Resources
    // including assets and themes if a ProxyEnvironment has been initialized
    @Override
    public Resources getResources() {
        if (ProxyEnvironment.isInitalized()) {
            ProxyEnvironment env = ProxyEnvironment.getInstance();
            // ResourcesProxy gets the target resources first and this application's own resources
            // second; with no target resources, the own resources are returned unchanged.
            if (env.getTargetResources() != null) {
                if (this.resourcesProxy == null) {
                    this.resourcesProxy = new ResourcesProxy(env.getTargetResources(),
                        super.getResources());
                }
                return this.resourcesProxy;
            }
        }
        return super.getResources();
    }

    // Redirect the public assets loader component to the target Resources
    @Override
    public AssetManager getAssets() {
        if (ProxyEnvironment.isInitalized()) {
            ProxyEnvironment env = ProxyEnvironment.getInstance();
            if (env.getTargetResources() != null) {
                return env.getTargetResources().getAssets();
            }
        }
        return super.getAssets();
    }

    // Theme

    @Override
    public void setTheme(int resid) {
        this.themeResId = resid;
        // The id is also kept for getTheme, which applies it when it first builds the cached theme
        // from the target resources.
        super.setTheme(resid);
    }

    @Override
    public Resources.Theme getTheme() {
        if (ProxyEnvironment.isInitalized()) {
            ProxyEnvironment env = ProxyEnvironment.getInstance();
            if (env.getTargetResources() != null) {
                if (this.theme == null) {
                    Resources res = env.getTargetResources();
                    this.theme = res.newTheme();
                    // With no id set, the style is chosen from Build.VERSION.SDK parsed as an
                    // integer. For example, "15" gives 15, which is at least ICE_CREAM_SANDWICH,
                    // so Theme_DeviceDefault is used.
                    if (this.themeResId == 0) {
                        this.theme.applyStyle(
                            getDefaultTheme(Integer.parseInt(Build.VERSION.SDK)), true);
                    } else {
                        this.theme.applyStyle(this.themeResId, true);
                    }
                }
                return this.theme;
            }
        }
        return super.getTheme();
    }
    
    /**
     * Below HONEYCOMB it returns android.R.style.Theme directly. Theme_Holo and
     * Theme_DeviceDefault are looked up by name through reflection; because the fields are static,
     * the argument to getInt is ignored. For example, 12 yields Theme_Holo. Any lookup failure is
     * rethrown as RuntimeException.
     */
    private static int getDefaultTheme(int targetSdkVersion) {
        if (targetSdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            return android.R.style.Theme;
        }
        try {
            if (targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Field field = R.style.class.getField("Theme_Holo");
                return field.getInt(field);
            } else {
                Field field = R.style.class.getField("Theme_DeviceDefault");
                return field.getInt(field);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void proxyStartActivity(Intent intent) {
        // The intent is remapped in place with this application as context before the platform
        // starts the activity.
        ProxyEnvironment.getInstance().remapIntent(this, intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent) {
        // The target decides whether the platform start happens, by calling proxyStartActivity.
        this.target.startActivity(intent);
    }

    @Override
    public void proxyStartActivities(Intent[] intents) {
        if (intents != null) {
            for (Intent intent : intents) {
                ProxyEnvironment.getInstance().remapIntent(this, intent);
            }
        }
        super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents) {
        this.target.startActivities(intents);
    }

    @Override
    public void proxyOnTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onTrimMemory(int level) {
        if (this.target != null) { this.target.onTrimMemory(level); } else { super.onTrimMemory(level); }
    }

    @Override
    public void proxyRegisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        // The registration goes to the target when one exists, so the target chooses whether to
        // pass it on through the proxy method.
        if (this.target != null) { this.target.registerActivityLifecycleCallbacks(callback); } else { super.registerActivityLifecycleCallbacks(callback); }
    }

    @Override
    public void proxyRegisterComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        if (this.target != null) { this.target.registerComponentCallbacks(callback); } else { super.registerComponentCallbacks(callback); }
    }

    @Override
    public void proxyUnregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (this.target != null) { this.target.unregisterActivityLifecycleCallbacks(callback); } else { super.unregisterActivityLifecycleCallbacks(callback); }
    }

    @Override
    public void proxyUnregisterComponentCallbacks(ComponentCallbacks callback) {
        super.unregisterComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        if (this.target != null) { this.target.unregisterComponentCallbacks(callback); } else { super.unregisterComponentCallbacks(callback); }
    }

    @Override
    public void proxyStartActivities(Intent[] intents, Bundle options) {
        if (intents != null) {
            for (Intent intent : intents) {
                // This overload calls the single-argument remapIntent, without passing this
                // application.
                ProxyEnvironment.getInstance().remapIntent(intent);
            }
        }
        super.startActivities(intents, options);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        this.target.startActivities(intents, options);
    }

    @Override
    public void proxyStartActivity(Intent intent, Bundle options) {
        // A null intent reaches the superclass without remapping.
        if (intent != null) {
            ProxyEnvironment.getInstance().remapIntent(intent);
        }
        super.startActivity(intent, options);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        this.target.startActivity(intent, options);
    }
}
