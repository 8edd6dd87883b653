/*
 * Mirrors DeviceAdminReceiver: the receive entry point, the helpers that give the
 * DevicePolicyManager and the admin's ComponentName for a Context, and the callbacks for enabling,
 * disabling, a disable request and password changes, failures, successes and expiry.
 */
package com.norvanor.adapters;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * What an IASDeviceAdminReceiver calls on the receiver that hosts it.
 */
public interface DeviceAdminReceiverProxyAdapter {

    void proxyOnReceive(Context context, Intent intent);
    DevicePolicyManager proxyGetManager(Context context);
    ComponentName proxyGetWho(Context context);
    /**
     * Returns the text to show the user when disabling is requested, as onDisableRequested does;
     * null means no warning.
     */
    CharSequence proxyOnDisableRequested(Context context, Intent intent);
    void proxyOnDisabled(Context context, Intent intent);
    void proxyOnEnabled(Context context, Intent intent);
    void proxyOnPasswordChanged(Context context, Intent intent);
    void proxyOnPasswordFailed(Context context, Intent intent);
    void proxyOnPasswordSucceeded(Context context, Intent intent);
    void proxyOnPasswordExpiring(Context context, Intent intent);
}
