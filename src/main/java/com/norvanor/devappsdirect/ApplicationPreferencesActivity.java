/*
 * Preference screen that applies the chosen theme, fills the clear-cache dialog with the size of
 * two cache directories, and attaches listeners for auto refresh, cache size and theme. Turning
 * refresh on starts RefreshService; turning it off zeroes lastscheduledrefresh and stops the
 * service. A new cache size goes to IASInstallProvider.updateCacheSettings. A theme change is
 * saved, then the process is ended. onStart and onStop open and close an analytics session with
 * location reporting off.
 */
package com.norvanor.devappsdirect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.norvanor.abs.FragmentationManager;
import com.norvanor.devappsdirect.service.RefreshService;
import com.norvanor.install.IASInstallProvider;

import java.io.File;
import java.text.DecimalFormat;

public class ApplicationPreferencesActivity extends PreferenceActivity {

  @Override
  protected void onStart() {
    super.onStart();

    FlurryAgent.setReportLocation(false);
    FlurryAgent.onStartSession(this, FlurryKeyFactory.getInstance(this).getFlurryKey());
  }

  @Override
  protected void onStop() {
    super.onStop();

    FlurryAgent.onEndSession(this);
  }

  /**
   * The theme is set before super.onCreate and before the preferences are inflated, so the views
   * built from them use it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // apply theme
    if (MainTabActivity.isLightTheme(this))
      setTheme(com.norvanor.devappsdirect.lib.R.style.IAS_AppTheme_Light);

    super.onCreate(savedInstanceState);

    addPreferencesFromResource(com.norvanor.devappsdirect.lib.R.layout.ias_dad_preferences);

    // clear cache dialog message
    FragmentationManager manager = FragmentationManager.getInstance(this);
    File directory = manager.getIAPCacheDirectory(this);
    File dextPath = manager.getDexCacheDirectory(this);

    double directorySize = manager.countFileSizes(directory);
    directorySize += manager.countFileSizes(dextPath);

    // Divides the summed size by 1024*1024; for example, a sum of 3145728 gives 3.0.
    directorySize /= 1048576;// 1024*1024
    // The "clear_cache" entry in the preference layout must be a ClearCacheDialogPreference, or
    // this cast throws ClassCastException.
    ClearCacheDialogPreference preference = (ClearCacheDialogPreference)findPreference("clear_cache");
    String s = preference.getDialogMessage().toString();
    // Every "%" in the dialog text is replaced by the size with at most two decimals; for example,
    // 3.14159 shows as "3.14" and 3.0 shows as "3".
    s = s.replace("%", "" + new DecimalFormat("#.##").format(directorySize));
    preference.setDialogMessage(s);

    // auto refresh
    Preference onOff = findPreference("refresh.enabled");
    onOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Boolean.TRUE.equals(newValue)) {
          new Thread() {
            public void run() {
              startService(new Intent(ApplicationPreferencesActivity.this, RefreshService.class));
            }
          }.start();
        } else {
          // The same key is reset to 0 by the boot receiver.
          PreferenceManager.getDefaultSharedPreferences(ApplicationPreferencesActivity.this).edit()
              .putLong("lastscheduledrefresh", 0).commit();
          stopService(new Intent(ApplicationPreferencesActivity.this, RefreshService.class));
        }
        return true;
      }
    });

    // cache settings
    Preference cacheSizePref = findPreference("cache.size");
    cacheSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // If parsing fails, for example on "abc", the 50 default is kept and still passed to
        // updateCacheSettings.
        int cacheSize = 50; // default cache size 50 MB
        try {
          cacheSize = Integer.parseInt(newValue.toString());
        } catch (Exception e) {
          Log.e(ApplicationPreferencesActivity.class.getSimpleName(), e.getMessage());
        }
        IASInstallProvider.updateCacheSettings(getBaseContext(), cacheSize);
        return true;
      }
    });

    // theme
    Preference themePref = findPreference("lighttheme");

    themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationPreferencesActivity.this).edit();

        editor.putBoolean("lighttheme", (Boolean.TRUE.equals(newValue)));
        // commit() writes synchronously, so the value is stored before the process is killed; the
        // return below is not reached.
        editor.commit();

        // restart so the new theme is applied
        android.os.Process.killProcess(android.os.Process.myPid());

        return true;
      }
    });
  }
}
