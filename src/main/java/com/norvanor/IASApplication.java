/*
 * An Application whose base context is an ApplicationProxy; configuration, memory, termination,
 * callback registration and activity-start calls are all handed to that proxy's matching proxy*
 * methods instead of Application's own. setApplicationProxy must be called before any forwarded
 * method, because it attaches the base context and sets proxyApp.
 */
package com.norvanor;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.norvanor.adapters.ApplicationProxyAdapter;

/**
 * {@link android.app.Application} that forwards its callbacks to an {@link ApplicationProxyAdapter}.
 *
 */
public class IASApplication extends Application {
    private ApplicationProxyAdapter proxyApp;


    public void setApplicationProxy(ApplicationProxy application) {
        this.attachBaseContext( application);
        this.proxyApp = application;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        this.proxyApp.proxyOnConfigurationChanged(newConfig);
    }

    /**
     * Empty hook that onCreate runs; a subclass overrides it to add its own startup work.
     */
    protected void IASLoadLibrary() {
    }

    /**
     * Calls neither super.onCreate nor the proxy; the IASLoadLibrary hook is its only step.
     */
    @Override
    public void onCreate() {
        this.IASLoadLibrary();
    }

    @Override
    public void onLowMemory() {
        this.proxyApp.proxyOnLowMemory();
    }

    @Override
    public void onTerminate() {
        this.proxyApp.proxyOnTerminate();
    }

    /**
     * Returns the class loader of the ApplicationProxy attached as base context, not the one
     * ContextWrapper would give; the cast needs setApplicationProxy to have attached an
     * ApplicationProxy.
     */
    @Override
    public ClassLoader getClassLoader()  {
        ApplicationProxy proxy = (ApplicationProxy)this.getBaseContext();
        return proxy.getClassLoader();

    }

    @Override
    public void onTrimMemory(int level)  {
        this.proxyApp.proxyOnTrimMemory(level);

    }

    /**
     * Registration and unregistration go to the proxy, and the Application superclass methods are
     * never called, so callbacks are not registered with this Application itself.
     */
    @Override
    public void registerActivityLifecycleCallbacks( ActivityLifecycleCallbacks callback)  {
        this.proxyApp.proxyRegisterActivityLifecycleCallbacks(callback);

    }

    @Override
    public void registerComponentCallbacks( ComponentCallbacks callback)  {
        this.proxyApp.proxyRegisterComponentCallbacks(callback);

    }

    @Override
    public void unregisterActivityLifecycleCallbacks( ActivityLifecycleCallbacks callback)  {
        this.proxyApp.proxyUnregisterActivityLifecycleCallbacks(callback);

    }

    @Override
    public void unregisterComponentCallbacks( ComponentCallbacks callback)  {
        this.proxyApp.proxyUnregisterComponentCallbacks(callback);

    }

    @Override
    public void startActivity( android.content.Intent intent) {
        this.proxyApp.proxyStartActivity(intent);

    }

    @Override
    public void startActivities(android.content.Intent[] intents) {
        this.proxyApp.proxyStartActivities(intents);
    }

    @Override
    public void startActivities(android.content.Intent[] intents,  android.os.Bundle options) {
        this.proxyApp.proxyStartActivities(intents,options);
    }

    @Override
    public void startActivity( android.content.Intent intent,  android.os.Bundle options) {
        this.proxyApp.proxyStartActivity(intent,options);
    }

}
