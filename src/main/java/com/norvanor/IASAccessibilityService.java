/*
 * Base class for accessibility services loaded at runtime, bound to an AccessibilityServiceProxy
 * that supplies its context, answers onBind and applies setServiceInfo. setServiceProxy has to run
 * before the other methods, which all go through the stored proxy. Subclasses implement
 * onAccessibilityEvent and onInterrupt.
 */
package com.norvanor;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.IBinder;
import android.view.accessibility.AccessibilityEvent;

import com.norvanor.adapters.AccessibilityServiceProxyAdapter;

public abstract class IASAccessibilityService extends IASService {

    /**
     * The {@link Intent} action of an accessibility service.
     */
    public static final String SERVICE_INTERFACE =
            "android.accessibilityservice.AccessibilityService";

    private AccessibilityServiceProxy service;
    private AccessibilityServiceProxyAdapter serviceProxy;

    public void setServiceProxy(AccessibilityServiceProxy service) {
        // The base IASService binding runs first, then this class attaches the proxy's service as
        // its context.
        super.setServiceProxy(service);
        this.service = service;
        attachBaseContext(service.getService());
        // The same proxy object is kept twice: as its concrete type for onBind and setServiceInfo,
        // and as the adapter for proxyOnServiceConnected.
        this.serviceProxy = service;
    }

    @Override
    public final IBinder onBind(Intent intent){
        return service.onBind(intent);
    }

    public final void setServiceInfo(AccessibilityServiceInfo info) {
        service.setServiceInfo(info);
    }

    protected void onServiceConnected(){
        // The default hands the event back to the proxy's base-class behaviour; subclasses may
        // override it.
        serviceProxy.proxyOnServiceConnected();
    }

    public abstract void onAccessibilityEvent(AccessibilityEvent event);

    public abstract void onInterrupt();
}
