/*
 * Mirrors PreferenceActivity in two groups: the calls that build and read a preference screen from
 * an intent or an XML resource, and the header and fragment calls of the two-pane layout. Both
 * groups are declared side by side, so an implementation supplies each.
 */
package com.norvanor.adapters;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import java.util.List;

/**
 * The preference calls of an IASPreferenceActivity on its host.
 */
public interface PreferenceActivityProxyAdapter extends ActivityProxyAdapter {

    void proxyAddPreferencesFromIntent(Intent intent);
    /**
     * Takes an XML resource id whose root is a PreferenceScreen, as addPreferencesFromResource
     * does.
     */
    void proxyAddPreferencesFromResource(int preferencesResId);
    Preference proxyFindPreference(CharSequence key);
    PreferenceManager proxyGetPreferenceManager();
    PreferenceScreen proxyGetPreferenceScreen();
    void proxySetPreferenceScreen(PreferenceScreen preferenceScreen);
    void proxyFinishPreferencePanel(Fragment caller, int resultCode, Intent resultData);
    boolean proxyHasHeaders();
    void proxyInvalidateHeaders();
    boolean proxyIsMultiPane();
    /**
     * Adds the headers parsed from the XML resource to the caller's list, as
     * loadHeadersFromResource does.
     */
    void proxyLoadHeadersFromResource(int resid, List<PreferenceActivity.Header> target);
    /**
     * Receives the list into which the host's headers go, as onBuildHeaders does.
     */
    void proxyOnBuildHeaders(List<PreferenceActivity.Header> target);
    PreferenceActivity.Header proxyOnGetInitialHeader();
    PreferenceActivity.Header proxyOnGetNewHeader();
    void proxyOnHeaderClick(PreferenceActivity.Header header, int position);
    boolean proxyOnIsHidingHeaders();
    boolean proxyOnIsMultiPane();
    boolean proxyOnPreferenceStartFragment(PreferenceFragment caller, Preference pref);
    void proxySetListFooter(View view);
    void proxySetParentTitle(CharSequence title, CharSequence shortTitle, View.OnClickListener listener);
    void proxyShowBreadCrumbs(CharSequence title, CharSequence shortTitle);
    void proxyStartPreferenceFragment(Fragment fragment, boolean push);
    /**
     * A titleRes of 0 leaves titleText as the title; resultTo and resultRequestCode send a result
     * back to a fragment, as in startPreferencePanel.
     */
    void proxyStartPreferencePanel(String fragmentClass, Bundle args, int titleRes, CharSequence titleText, Fragment resultTo, int resultRequestCode);
    void proxyStartWithFragment(String fragmentName, Bundle args, Fragment resultTo, int resultRequestCode);
    void proxySwitchToHeader(String fragmentName, Bundle args);
    /**
     * Two overloads: by fragment name and arguments, or by a header from the built list.
     */
    void proxySwitchToHeader(PreferenceActivity.Header header);
}
