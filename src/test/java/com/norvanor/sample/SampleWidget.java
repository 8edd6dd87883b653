/*
 * App widget provider that logs how many widget ids each update carries, so an update with two ids
 * logs "widget update 2".
 */
package com.norvanor.sample;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.norvanor.IASAppWidgetProvider;

public class SampleWidget extends IASAppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Events.add("widget update " + appWidgetIds.length);
    }
}
