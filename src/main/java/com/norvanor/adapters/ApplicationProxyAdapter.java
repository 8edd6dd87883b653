/*
 * Mirrors the Application lifecycle notices, the Context calls that start activities, and the
 * register and unregister calls for component and activity lifecycle callbacks, each with the
 * platform's parameter list. ActivityLifecycleCallbacks is a platform type that exists from level
 * 14.
 */
package com.norvanor.adapters;

import android.app.Application.ActivityLifecycleCallbacks;

import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * What an IASApplication calls on the application that hosts it.
 */
public interface ApplicationProxyAdapter {

    void proxyOnTerminate();
    void proxyOnLowMemory();
    void proxyOnConfigurationChanged(Configuration newConfig);
    void proxyStartActivity(Intent intent);
    void proxyStartActivities(Intent[] intents);
    void proxyOnTrimMemory(int level);
    void proxyRegisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback);
    void proxyRegisterComponentCallbacks(ComponentCallbacks callback);
    void proxyUnregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback);
    void proxyUnregisterComponentCallbacks(ComponentCallbacks callback);
    /**
     * The overloads that take a Bundle carry activity options; the Intent-only forms are declared
     * alongside, so an implementation supplies both.
     */
    void proxyStartActivities(Intent[] intents, Bundle options);
    void proxyStartActivity(Intent intent, Bundle options);
}
