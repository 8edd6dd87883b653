/*
 * Stands in as a declared broadcast receiver and passes each broadcast to a target receiver loaded
 * lazily from the ProxyEnvironment's dex class loader, under a name mapped from this class's
 * runtime name. getTarget initializes the environment from the delivered context when needed,
 * rejects an environment in a failed state, and caches the target along with the receiver
 * lifecycle callback.
 */
package com.norvanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvanor.callbacks.ReceiverLifecycleCallback;

public class BroadcastReceiverProxy extends BroadcastReceiver {
    private IASBroadcastReceiver target;
    private ReceiverLifecycleCallback lifecycleCallback;

    public IASBroadcastReceiver getTarget(Context context) {
        if (this.target != null) { return this.target; }

        if (!ProxyEnvironment.isInitalized()) {
            ProxyEnvironment.initialize(context);
        }
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        
        if (proxyEnv.isProxyEnvInvalid()) {
            throw new IllegalStateException(
                "ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());
        }

        this.lifecycleCallback = proxyEnv.getReceiverLifecycleCallback();
        
        String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());

        // Reflection failures are rethrown unchecked and leave target null, so a later broadcast
        // tries the load again.
        try {
            Class<? extends IASBroadcastReceiver> targetClass =
                proxyEnv.getDexClassLoader().loadClass(targetClassName)
                    .asSubclass(IASBroadcastReceiver.class);
            this.target = targetClass.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (InstantiationException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IllegalAccessException exp) {
            throw new RuntimeException(exp.getMessage(), exp);
        }
        
        this.target.setBroadcastReceiverProxy(this);
        return this.target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The target is loaded before the callback check, because lifecycleCallback is assigned
        // only during loading.
        IASBroadcastReceiver target = getTarget(context);
        if (this.lifecycleCallback != null) { this.lifecycleCallback.onReceiverReceive(this, context, intent); }
        target.onReceive(context, intent);
    }
}
