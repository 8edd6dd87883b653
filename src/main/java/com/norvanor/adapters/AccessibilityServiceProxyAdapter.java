package com.norvanor.adapters;

/**
 * The accessibility calls of an IASAccessibilityService on its host.
 */
public interface AccessibilityServiceProxyAdapter extends ServiceProxyAdapter {

    void proxyOnServiceConnected();
}
