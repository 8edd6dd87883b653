/*
 * On each broadcast it receives, clears the stored last scheduled refresh time, starts
 * RefreshService when refresh.enabled is true, and sends a FEEDUPDATED broadcast.
 */
package com.norvanor.devappsdirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.norvanor.devappsdirect.service.RefreshService;

/**
 * This broadcast receiver <code>com.norvanor.devappsdirect.BootCompletedBroadcastReceiver</code>
 * loads upon Android's <code>android.intent.action.BOOT_COMPLETED</code>
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // Reads the default preferences of the com.norvanor.devappsdirect package through a package
      // context; if that package is not found, the catch skips every step.
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.createPackageContext(
        "com.norvanor.devappsdirect", 0));
      // reset the last scheduled refresh on boot
      settings.edit().putLong("lastscheduledrefresh", 0).commit();

      if (settings.getBoolean("refresh.enabled", false)) {
        context.startService(new Intent(context, RefreshService.class));
      }

      // notify that the feed was updated
      context.sendBroadcast(new Intent("com.norvanor.devappsdirect.FEEDUPDATED"));
    } catch (PackageManager.NameNotFoundException e) {
      // do nothing
    }

  }

}
