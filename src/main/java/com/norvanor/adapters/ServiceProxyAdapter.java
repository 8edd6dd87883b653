/*
 * Mirrors Service: its lifecycle callbacks from start and bind through rebind, unbind and destroy,
 * the memory and configuration notices, and the Context calls for starting, binding and stopping
 * services and starting activities. getService returns a Service rather than passing on a call.
 */
package com.norvanor.adapters;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * What an IASService calls on the service that hosts it.
 */
public interface ServiceProxyAdapter {

    Service getService();
    void proxyOnConfigurationChanged(Configuration newConfig);
    void proxyOnDestroy();
    void proxyOnLowMemory();
    void proxyOnRebind(Intent intent);
    /**
     * onStart is the older start callback; onStartCommand below replaces it and returns a restart
     * mode.
     */
    void proxyOnStart(Intent intent, int startId);
    boolean proxyOnUnbind(Intent intent);
    void proxyDump(FileDescriptor fd, PrintWriter writer, String[] args);
    /**
     * Declared to throw Throwable, as Object.finalize does.
     */
    void proxyFinalize() throws Throwable;
    PackageManager proxyGetPackageManager();
    boolean proxyBindService(Intent service, ServiceConnection conn, int flags);
    ComponentName proxyStartService(Intent service);
    boolean proxyStopService(Intent name);
    void proxyStartActivity(Intent intent);
    /**
     * The int returned, such as START_STICKY or START_NOT_STICKY, tells the system what to do if
     * the process is killed after this start.
     */
    int proxyOnStartCommand(Intent intent, int flags, int startId);
    void proxyStartActivities(Intent[] intents);
    void proxyOnTaskRemoved(Intent rootIntent);
    void proxyOnTrimMemory(int level);
    void proxyStartActivities(Intent[] intents, Bundle options);
    void proxyStartActivity(Intent intent, Bundle options);
}
