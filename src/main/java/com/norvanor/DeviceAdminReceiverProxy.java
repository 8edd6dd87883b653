/*
 * Stands in for a device-admin broadcast receiver whose real implementation is an
 * IASDeviceAdminReceiver class loaded at runtime through ProxyEnvironment. onReceive resolves the
 * target, notifies the receiver lifecycle callback and hands the broadcast to the target. The
 * device-admin hook overrides read the target field directly without resolving it, so they depend
 * on getTarget having run first, as onReceive does. Each proxyX method runs the
 * DeviceAdminReceiver base behaviour; proxyOnReceive lets the base class dispatch a broadcast to
 * the hook methods, which then forward to the target.
 */
package com.norvanor;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norvanor.adapters.DeviceAdminReceiverProxyAdapter;
import com.norvanor.callbacks.ReceiverLifecycleCallback;

public class DeviceAdminReceiverProxy extends DeviceAdminReceiver implements DeviceAdminReceiverProxyAdapter  {

    private IASDeviceAdminReceiver target;
    private ReceiverLifecycleCallback lifecycleCallback;

    /**
     * Same resolution as the content-provider proxy: cached target, lazy environment
     * initialization, lookup by this proxy's class name, reflective instantiation with checked
     * failures rethrown as RuntimeException, then a back-link to this proxy.
     */
    public IASDeviceAdminReceiver getTarget(Context context) {
        if (this.target != null) {
            return this.target;
        }
        if (!ProxyEnvironment.isInitalized())
            ProxyEnvironment.initialize(context);
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        if (proxyEnv.isProxyEnvInvalid()) {
            throw new IllegalStateException("ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());

        }
        // The receiver callback is captured only while resolving a fresh target, and is null until
        // then.
        lifecycleCallback = proxyEnv.getReceiverLifecycleCallback();
        String targetClassName = proxyEnv.getTargetNameByComponentName(getClass().getName());
        Class<? extends IASDeviceAdminReceiver> targetClass;
        try {
            targetClass = proxyEnv.getDexClassLoader().loadClass(targetClassName).asSubclass(IASDeviceAdminReceiver.class);
            target = targetClass.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (InstantiationException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IllegalAccessException exp) {
            throw new RuntimeException(exp.getMessage(), exp);
        }
        target.setBroadcastReceiverProxy(this);

        return target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result is assigned back to target so the hook overrides below can use the field.
        target = getTarget(context);
        if (lifecycleCallback != null) {
            // The lifecycle callback sees the broadcast before the target does.
            lifecycleCallback.onReceiverReceive(this, context, intent);
        }
        target.onReceive(context, intent);
    }

    @Override
    public void proxyOnReceive(Context context, Intent intent) {
        // Base DeviceAdminReceiver.onReceive dispatches on the intent action to hooks such as
        // onEnabled, which this class forwards back to the target.
        super.onReceive(context, intent);
    }

    @Override
    public DevicePolicyManager proxyGetManager(Context context) {
        return super.getManager(context);
    }

    @Override
    public DevicePolicyManager getManager(Context context) {
        return target.getManager(context);
    }

    @Override
    public ComponentName proxyGetWho(Context context) {
        // The base getWho names this proxy component; mapComponentName translates it before it
        // reaches the target.
        return ProxyEnvironment.getInstance().mapComponentName(super.getWho(context));
    }

    @Override
    public ComponentName getWho(Context context) {
        return target.getWho(context);
    }

    @Override
    public CharSequence proxyOnDisableRequested(Context context, Intent intent) {
        return super.onDisableRequested(context, intent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return target.onDisableRequested(context, intent);
    }

    @Override
    public void proxyOnDisabled(Context context, Intent intent) {
       super.onDisabled(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        target.onDisabled(context, intent);
    }

    @Override
    public void proxyOnEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        target.onEnabled(context, intent);
    }

    @Override
    public void proxyOnPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        target.onPasswordChanged(context, intent);
    }

    @Override
    public void proxyOnPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        target.onPasswordFailed(context, intent);
    }

    @Override
    public void proxyOnPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        target.onPasswordSucceeded(context, intent);
    }

    @Override
    public void proxyOnPasswordExpiring(Context context, Intent intent) {
        super.onPasswordExpiring(context, intent);
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        target.onPasswordExpiring(context, intent);
    }
}
