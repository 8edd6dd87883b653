/*
 * Lets a hosted target act as an Android Service. setServiceProxy takes the platform Service from
 * the adapter, makes it the base context and wraps the adapter's package manager. Final methods
 * such as stopSelf and startForeground then call the platform Service directly, while lifecycle
 * callbacks and the start, bind and stop calls go to the adapter's proxy methods. Before
 * setServiceProxy, service and serviceProxy are null and any of these calls throws
 * NullPointerException.
 */
package com.norvanor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import com.norvanor.abs.PackageManagerFactory;
import com.norvanor.adapters.ServiceProxyAdapter;
import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Service facade of a target: the service mirror of IASActivity. The service proxy that hosts it
 * calls setServiceProxy first; the lifecycle defaults then reach the platform's Service through
 * the proxy's proxyXxx methods, and the platform service is the base context.
 */
public abstract class IASService extends IASContextWrapper {

    /** The platform service that hosts this target. */
    protected Service service;
    /** The host's adapter; most calls are forwarded to it. */
    protected ServiceProxyAdapter serviceProxy;
    /** Built in attachBaseContext; null until then. */
    private PackageManager proxyPackageManager;

    public IASService() {
        // No base context yet; setServiceProxy attaches the platform service later.
        super(null);
    }

    public void setServiceProxy(ServiceProxyAdapter service) {
        // Both fields are set before attachBaseContext because it reads serviceProxy to build the
        // package manager.
        this.service = service.getService();
        this.serviceProxy = service;
        attachBaseContext(this.service);
    }

    /** Attaching the same service again, as IASAccessibilityService does, keeps the base. */
    @Override
    protected void attachBaseContext(Context base) {
        // Identity check: only a context other than the current base is passed up.
        if (getBaseContext() != base) {
            super.attachBaseContext(base);
        }
        // Rebuilt on every attach, repeated ones included, from the adapter's package manager and
        // the ProxyEnvironment instance.
        proxyPackageManager = PackageManagerFactory.getInstance(this, serviceProxy.proxyGetPackageManager(),
                ProxyEnvironment.getInstance());
    }

    @Override
    public PackageManager getPackageManager() {
        // Null if called before setServiceProxy.
        return proxyPackageManager;
    }

    /**
     * Each target supplies its own binder; unlike the other callbacks there is no forwarding
     * default.
     */
    public abstract IBinder onBind(Intent intent);

    /**
     * Empty default; the other lifecycle callbacks forward to the adapter instead.
     */
    public void onCreate() {
    }

    public final Service getService() {
        return service;
    }

    public final android.app.Application getApplication() {
        return service.getApplication();
    }

    public final void stopSelf() {
        service.stopSelf();
    }

    public final void stopSelf(int startId) {
        service.stopSelf(startId);
    }

    public final boolean stopSelfResult(int startId) {
        return service.stopSelfResult(startId);
    }

    public final void startForeground(int id, android.app.Notification notification) {
        service.startForeground(id, notification);
    }

    public final void stopForeground(boolean removeNotification) {
        service.stopForeground(removeNotification);
    }

    @Override
    protected void finalize() throws Throwable {
        // Finalization goes to the adapter rather than to the superclass.
        serviceProxy.proxyFinalize();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        serviceProxy.proxyOnConfigurationChanged(newConfig);
    }

    public void onDestroy() {
        serviceProxy.proxyOnDestroy();
    }

    public void onLowMemory() {
        serviceProxy.proxyOnLowMemory();
    }

    public void onRebind(Intent intent) {
        serviceProxy.proxyOnRebind(intent);
    }

    public void onStart(Intent intent, int startId) {
        serviceProxy.proxyOnStart(intent, startId);
    }

    public boolean onUnbind(Intent intent) {
        return serviceProxy.proxyOnUnbind(intent);
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        serviceProxy.proxyDump(fd, writer, args);
    }

    /**
     * Here service is the Intent parameter, which hides the field of that name; the call goes to
     * the adapter, not to the platform Service.
     */
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return serviceProxy.proxyBindService(service, conn, flags);
    }

    public ComponentName startService(Intent service) {
        return serviceProxy.proxyStartService(service);
    }

    public boolean stopService(Intent name) {
        return serviceProxy.proxyStopService(name);
    }

    public void startActivity(Intent intent) {
        serviceProxy.proxyStartActivity(intent);
    }

    /**
     * The adapter's return value is handed back unchanged as the start mode.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return serviceProxy.proxyOnStartCommand(intent, flags, startId);
    }

    public void startActivities(Intent[] intents) {
        serviceProxy.proxyStartActivities(intents);
    }

    public void onTaskRemoved(Intent rootIntent) {
        serviceProxy.proxyOnTaskRemoved(rootIntent);
    }

    public void onTrimMemory(int level) {
        serviceProxy.proxyOnTrimMemory(level);
    }

    /**
     * The overloads that take a Bundle of options reach separate adapter methods.
     */
    public void startActivities(Intent[] intents, Bundle options) {
        serviceProxy.proxyStartActivities(intents, options);
    }

    public void startActivity(Intent intent, Bundle options) {
        serviceProxy.proxyStartActivity(intent, options);
    }
}
