package com.norvanor.adapters;

import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * The tab calls of an IASTabActivity on its host.
 */
public interface TabActivityProxyAdapter extends ActivityGroupProxyAdapter {

    TabHost proxyGetTabHost();
    TabWidget proxyGetTabWidget();
    void proxySetDefaultTab(int index);
    void proxySetDefaultTab(String tag);
}
