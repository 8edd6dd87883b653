/*
 * Sets up IASService's state from an IntentServiceProxyAdapter and forwards setIntentRedelivery to
 * it, while subclasses supply onHandleIntent.
 */
package com.norvanor;

import com.norvanor.adapters.IntentServiceProxyAdapter;

/**
 * Proxy-backed counterpart of {@link android.app.IntentService}.
 *
 */
public abstract class IASIntentService extends IASService {
    private IntentServiceProxyAdapter intentServiceProxy;

    /**
     * Fills the inherited fields itself instead of calling super.setServiceProxy, keeps a typed
     * adapter reference for setIntentRedelivery, then attaches the real service as base context.
     */
    public void setServiceProxy(IntentServiceProxyAdapter service) {
        this.service = service.getService(); // fills in the base service proxy fields
        this.serviceProxy = service;
        this.intentServiceProxy = service;
        this.attachBaseContext(service.getService());
    }

    public IASIntentService() {
        super();
    }

    public IASIntentService(String name) {
    }

    protected abstract void onHandleIntent( android.content.Intent intent);

    public void setIntentRedelivery(boolean enabled) {
        this.intentServiceProxy.proxySetIntentRedelivery(enabled);
    }

}
