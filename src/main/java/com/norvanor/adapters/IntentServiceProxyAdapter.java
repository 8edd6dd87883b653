package com.norvanor.adapters;

/**
 * The intent service calls of an IASIntentService on its host.
 */
public interface IntentServiceProxyAdapter extends ServiceProxyAdapter {

    void proxySetIntentRedelivery(boolean enabled);
}
