/*
 * Forwards each device-admin callback of a hosted target, plus the getManager and getWho lookups,
 * to the adapter in proxyReceiver and returns its result unchanged. setBroadcastReceiverProxy has
 * to run first: it hands the proxy to the base class and keeps it here. Until then proxyReceiver
 * is null, so any other method throws NullPointerException.
 */
package com.norvanor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.norvanor.adapters.DeviceAdminReceiverProxyAdapter;

/**
 * Device admin receiver facade of a target. Each callback forwards to the DeviceAdminReceiver
 * behaviour of the proxy that hosts it, so it needs setBroadcastReceiverProxy first.
 */
public class IASDeviceAdminReceiver extends IASBroadcastReceiver {
    /**
     * The same object given to the base class, held under the adapter type so its device-admin
     * proxy methods can be called directly.
     */
    private DeviceAdminReceiverProxyAdapter proxyReceiver;

    public void setBroadcastReceiverProxy(DeviceAdminReceiverProxy proxyReceiver) {
        // The base class is given the proxy before it is kept here, so both hold the same object.
        super.setBroadcastReceiverProxy(proxyReceiver);
        this.proxyReceiver = proxyReceiver;
    }

    public void onReceive(Context context, Intent intent) {
        proxyReceiver.proxyOnReceive(context, intent);
    }

    public DevicePolicyManager getManager(Context context) {
        return proxyReceiver.proxyGetManager(context);
    }

    public ComponentName getWho(Context context) {
        return proxyReceiver.proxyGetWho(context);
    }

    /**
     * Whatever text the adapter returns is passed back as it is, including null.
     */
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return proxyReceiver.proxyOnDisableRequested(context, intent);
    }

    public void onDisabled(Context context, Intent intent) {
        proxyReceiver.proxyOnDisabled(context, intent);
    }

    public void onEnabled(Context context, Intent intent) {
        proxyReceiver.proxyOnEnabled(context, intent);
    }

    public void onPasswordChanged(Context context, Intent intent) {
        proxyReceiver.proxyOnPasswordChanged(context, intent);
    }

    public void onPasswordFailed(Context context, Intent intent) {
        proxyReceiver.proxyOnPasswordFailed(context, intent);
    }

    public void onPasswordSucceeded(Context context, Intent intent) {
        proxyReceiver.proxyOnPasswordSucceeded(context, intent);
    }

    public void onPasswordExpiring(Context context, Intent intent) {
        proxyReceiver.proxyOnPasswordExpiring(context, intent);
    }
}
