/*
 * Each method takes the same parameters as the AppWidgetProvider callback of the matching name:
 * the receive call, the deleted, disabled and enabled notices, and the update with its manager and
 * widget ids.
 */
package com.norvanor.adapters;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/**
 * What an IASAppWidgetProvider calls on the receiver that hosts it.
 */
public interface AppWidgetProviderProxyAdapter {

    void proxyOnReceive(Context context, Intent intent);
    void proxyOnDeleted(Context context, int[] appWidgetIds);
    void proxyOnDisabled(Context context);
    void proxyOnEnabled(Context context);
    void proxyOnUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds);
}
