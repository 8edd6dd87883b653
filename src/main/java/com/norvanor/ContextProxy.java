/*
 * Wraps a base Context so code running inside it sees the target package instead of the host.
 * Package manager, class loader, resources and assets come from ProxyEnvironment or from objects
 * built from it, and service intents are passed through remapIntent before the base context
 * handles them. Shared-preference names have the host package name swapped for the target's.
 */
package com.norvanor;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.norvanor.abs.PackageManagerFactory;

public class ContextProxy extends ContextWrapper {

    private PackageManager proxyPackageManager;
    private ResourcesProxy resourcesProxy;

    public ContextProxy(Context base) {
        super(base);

        // super.getPackageManager is used because the overriding getPackageManager would return
        // this still-null field during construction; the factory wraps the real manager.
        proxyPackageManager = PackageManagerFactory.getInstance(this, super.getPackageManager(), ProxyEnvironment.getInstance());
    }

    @Override
    public PackageManager getPackageManager() {
        return proxyPackageManager;
    }

    /**
     * Version of bindService that maps the Component to the target.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {

        // remapIntent's return value is ignored, so its effect reaches the system only through
        // changes made to this same Intent object.
        ProxyEnvironment.getInstance().remapIntent(this, service);
        return super.bindService(service, conn, flags);
    }

    /**
     * Version of startService that maps the Component to the target.
     */
    @Override
    public ComponentName startService(Intent service) {

        ProxyEnvironment.getInstance().remapIntent(this, service);
        return super.startService(service);
    }

    /**
     * Version of stopService that maps the Component to the target.
     */
    @Override
    public boolean stopService(Intent name) {

        ProxyEnvironment.getInstance().remapIntent(this, name);
        return super.stopService(name);
    }

    @Override
    public ClassLoader getClassLoader() {
        return ProxyEnvironment.getInstance().getDexClassLoader();
    }

    @Override
    public Resources getResources() {
        ProxyEnvironment env = ProxyEnvironment.getInstance();
        if (env.getTargetResources() != null) {
            // Built on the first call while target resources exist and reused afterwards; without
            // target resources the base resources are returned.
            if (this.resourcesProxy == null) {
                this.resourcesProxy = new ResourcesProxy(env.getTargetResources(), super.getResources());
            }
            return this.resourcesProxy;
        } else {
            return super.getResources();
        }
    }

    @Override
    public AssetManager getAssets() {
        ProxyEnvironment env = ProxyEnvironment.getInstance();
        return env.getTargetResources() != null ? env.getTargetResources().getAssets() : super.getAssets();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {

        String packageName = super.getPackageName();
        // Every occurrence of the host package name in the file name is replaced, so with host
        // "com.example.host" and target "com.example.plugin", "com.example.host_settings" becomes
        // "com.example.plugin_settings"; names not containing it pass unchanged.
        String mappedName = name.replace(packageName, ProxyEnvironment.getInstance().getTargetPackageName());
        return super.getSharedPreferences(mappedName, mode);
    }
}
