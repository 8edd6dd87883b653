/*
 * Wraps the android.app.ActivityGroup held by an ActivityGroupProxyAdapter, so the group's current
 * activity and local activity manager are reached through the proxy. setActivityProxy must run
 * before either getter, since it fills all three fields.
 */
package com.norvanor;

import com.norvanor.adapters.ActivityGroupProxyAdapter;

public class IASActivityGroup extends IASActivity {

    private android.app.ActivityGroup activity;
    private ActivityGroupProxyAdapter proxyActivity;
    private IASLocalActivityManager localActivityManager;

    public void setActivityProxy(ActivityGroupProxyAdapter activity)
    {
        super.setActivityProxy(activity);
        this.activity = activity.getActivityGroup();
        this.proxyActivity = activity;
        // Wraps the group's own manager so that startActivity calls pass their intents through
        // ProxyEnvironment's remapIntent before the real manager sees them.
        this.localActivityManager = new IASLocalActivityManager(this.activity,this.activity.getLocalActivityManager());
    }
    /** Returns the current activity as reported by the proxy. */
    public android.app.Activity getCurrentActivity()
    {
        return proxyActivity.proxyGetCurrentActivity();
    }

    public final android.app.LocalActivityManager getLocalActivityManager()
    {
        return localActivityManager;
    }


}
