package com.norvanor.adapters;

import android.app.Activity;
import android.app.ActivityGroup;

/**
 * The activity group calls of an IASActivityGroup on its host.
 */
public interface ActivityGroupProxyAdapter extends ActivityProxyAdapter {

    Activity proxyGetCurrentActivity();
    ActivityGroup getActivityGroup();
}
