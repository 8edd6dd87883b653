/*
 * Forwards each app-widget callback (receive, update, enable, disable, delete) to the adapter kept
 * in proxyReceiver. setBroadcastReceiverProxy must run first: it stores the same object in the
 * base class, which the result and abort helpers use, and here, where the widget calls use it.
 */
package com.norvanor;

import com.norvanor.adapters.AppWidgetProviderProxyAdapter;

public class IASAppWidgetProvider extends IASBroadcastReceiver {
    private AppWidgetProviderProxyAdapter proxyReceiver;
    public void setBroadcastReceiverProxy(AppWidgetProviderProxy proxyReceiver)
    {
        super.setBroadcastReceiverProxy(proxyReceiver);
        this.proxyReceiver = proxyReceiver;
    }
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent)
    {
        // Sends the whole broadcast to the proxy; this class never calls its own onUpdate,
        // onEnabled, onDisabled or onDeleted from here.
        proxyReceiver.proxyOnReceive(context,intent);
    }
    public void onDeleted(android.content.Context context, int[] appWidgetIds)
    {
        proxyReceiver.proxyOnDeleted(context,appWidgetIds);
    }
    public void onDisabled(android.content.Context context)
    {
        proxyReceiver.proxyOnDisabled(context);
    }
    public void onEnabled(android.content.Context context)
    {
        proxyReceiver.proxyOnEnabled(context);
    }
    public void onUpdate(android.content.Context context, android.appwidget.AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        proxyReceiver.proxyOnUpdate(context,appWidgetManager,appWidgetIds);
    }
}
