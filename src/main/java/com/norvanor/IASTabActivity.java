/*
 * Gives a target access to tab-host operations by keeping the tab-specific proxy adapter and
 * sending each tab call to that adapter's matching proxy method.
 */
package com.norvanor;

import android.widget.TabHost;
import android.widget.TabWidget;

import com.norvanor.adapters.TabActivityProxyAdapter;

/**
 * Tab-activity facade of a target. The tabs are those of the TabActivity that hosts it.
 */
public class IASTabActivity extends IASActivityGroup {
    private TabActivityProxyAdapter proxyActivity;

    public void setActivityProxy(TabActivityProxyAdapter activity) {
        super.setActivityProxy(activity);
        // Stored next to the base-class link so tab calls can use the typed adapter. Every tab
        // method reads this field, so setActivityProxy must run first or those methods throw
        // NullPointerException.
        this.proxyActivity = activity;
    }

    public TabHost getTabHost() {
        return proxyActivity.proxyGetTabHost();
    }

    public TabWidget getTabWidget() {
        return proxyActivity.proxyGetTabWidget();
    }

    public void setDefaultTab(int index) {
        proxyActivity.proxySetDefaultTab(index);
    }

    public void setDefaultTab(String tag) {
        proxyActivity.proxySetDefaultTab(tag);
    }
}
