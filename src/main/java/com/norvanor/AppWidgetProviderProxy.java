/*
 * Acts as the declared widget provider and hands widget callbacks to a target loaded lazily from
 * the ProxyEnvironment's dex class loader. The target is created on the first onReceive through
 * getTarget, which also initializes the environment from the delivered context if needed. The
 * onDeleted, onDisabled, onEnabled and onUpdate forwards read the cached field directly, so they
 * depend on a prior getTarget call having loaded it. Proxy-prefixed methods give the target the
 * AppWidgetProvider superclass behaviour.
 */
package com.norvanor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.norvanor.adapters.AppWidgetProviderProxyAdapter;
import com.norvanor.callbacks.ReceiverLifecycleCallback;

public class AppWidgetProviderProxy extends AppWidgetProvider 
    implements AppWidgetProviderProxyAdapter
{
    private IASAppWidgetProvider target;
    private ReceiverLifecycleCallback lifecycleCallback;

    public IASAppWidgetProvider getTarget(Context context) {
        // Once a target is cached, later calls skip the environment checks and reflection
        // entirely.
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
        // The target class name is found by this instance's runtime class name, so subclasses can
        // map to different targets.
        String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());

        try {
            // Reflection failures become unchecked exceptions with the original message. The field
            // stays null, so the next broadcast tries loading again.
            Class<? extends IASAppWidgetProvider> targetClass =
                ProxyEnvironment.getInstance().getDexClassLoader().loadClass(targetClassName)
                    .asSubclass(IASAppWidgetProvider.class);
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
        // getTarget must run before the null check, because lifecycleCallback is assigned only
        // inside getTarget.
        IASAppWidgetProvider target = getTarget(context);
        if (this.lifecycleCallback != null) { this.lifecycleCallback.onReceiverReceive(this, context, intent); }
        target.onReceive(context, intent);
    }
    
    @Override
    public void proxyOnReceive(Context context, Intent intent) {
        // Runs AppWidgetProvider's own dispatch, which turns widget broadcasts into calls to the
        // on* methods in this class.
        super.onReceive(context, intent);
    }
    
    @Override
    public void proxyOnDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        this.target.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void proxyOnDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        this.target.onDisabled(context);
    }

    @Override
    public void proxyOnEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        this.target.onEnabled(context);
    }

    @Override
    public void proxyOnUpdate(Context context, AppWidgetManager
        appWidgetManager, int[] appWidgetIds) 
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context,  AppWidgetManager
        appWidgetManager, int[] appWidgetIds) 
    {
        this.target.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
