/*
 * Preference activity base built on IASListActivity: preference loading, screens, headers,
 * breadcrumbs, list footer and fragment navigation are each forwarded to the matching method of a
 * PreferenceActivityProxyAdapter. setActivityProxy must run before any of them, since it hands the
 * adapter to IASListActivity and keeps a typed reference here; until then proxyActivity is null
 * and each call throws NullPointerException. onPreferenceTreeClick is the one method answered
 * locally.
 */
package com.norvanor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import com.norvanor.adapters.PreferenceActivityProxyAdapter;

import java.util.List;

public class IASPreferenceActivity extends IASListActivity {
    private PreferenceActivityProxyAdapter proxyActivity;

    /**
     * Calls super first so the list-activity layer holds the same adapter that this class then
     * uses for every preference call.
     */
    public void setActivityProxy(PreferenceActivityProxyAdapter activity)
    {
        super.setActivityProxy(activity);
        this.proxyActivity = activity;
    }
    public void addPreferencesFromIntent( Intent intent)
    {
        proxyActivity.proxyAddPreferencesFromIntent(intent);
    }
    public void addPreferencesFromResource(int preferencesResId)
    {
        proxyActivity.proxyAddPreferencesFromResource(preferencesResId);
    }
    public Preference findPreference( CharSequence key)
    {
        return proxyActivity.proxyFindPreference(key);
    }
    public PreferenceManager getPreferenceManager()
    {
        return proxyActivity.proxyGetPreferenceManager();
    }
    public PreferenceScreen getPreferenceScreen()
    {
        return proxyActivity.proxyGetPreferenceScreen();
    }
    /**
     * Returns false so the tap counts as unhandled; a subclass overrides it to react to a
     * preference click.
     */
    public boolean onPreferenceTreeClick( PreferenceScreen preferenceScreen,  Preference preference)
    {
        return false;
    }
    public void setPreferenceScreen( PreferenceScreen preferenceScreen)
    {
        proxyActivity.proxySetPreferenceScreen(preferenceScreen);
    }
    public void finishPreferencePanel( Fragment caller, int resultCode,  Intent resultData)
    {
        proxyActivity.proxyFinishPreferencePanel(caller,resultCode,resultData);
    }
    public boolean hasHeaders()
    {
        return proxyActivity.proxyHasHeaders();
    }
    public void invalidateHeaders()
    {
        proxyActivity.proxyInvalidateHeaders();
    }
    public boolean isMultiPane()
    {
        return proxyActivity.proxyIsMultiPane();
    }
    /**
     * The caller's list is passed through as is, so any headers the proxy adds end up in that
     * list; the method itself returns nothing.
     */
    public void loadHeadersFromResource(int resid,  List<PreferenceActivity.Header> target)
    {
        proxyActivity.proxyLoadHeadersFromResource(resid,target);
    }
    /**
     * Forwarded as well, so a subclass override replaces the proxy call unless it calls super.
     */
    public void onBuildHeaders( List<PreferenceActivity.Header> target)
    {
        proxyActivity.proxyOnBuildHeaders(target);
    }
    /**
     * Returns whatever header the proxy picks, null included, with no check here.
     */
    public PreferenceActivity.Header onGetInitialHeader()
    {
        return proxyActivity.proxyOnGetInitialHeader();
    }
    public PreferenceActivity.Header onGetNewHeader()
    {
        return proxyActivity.proxyOnGetNewHeader();
    }
    /**
     * Forwards the clicked header and its list position; position is not range-checked here.
     */
    public void onHeaderClick( PreferenceActivity.Header header, int position)
    {
        proxyActivity.proxyOnHeaderClick(header,position);
    }
    public boolean onIsHidingHeaders()
    {
        return proxyActivity.proxyOnIsHidingHeaders();
    }
    public boolean onIsMultiPane()
    {
        return proxyActivity.proxyOnIsMultiPane();
    }
    /**
     * Returns the proxy's answer on whether it handled starting the fragment for this preference.
     */
    public boolean onPreferenceStartFragment( PreferenceFragment caller,  Preference pref)
    {
        return proxyActivity.proxyOnPreferenceStartFragment(caller,pref);
    }
    public void setListFooter( View view)
    {
        proxyActivity.proxySetListFooter(view);
    }
    public void setParentTitle( CharSequence title, CharSequence shortTitle,  View.OnClickListener listener)
    {
        proxyActivity.proxySetParentTitle(title,shortTitle,listener);
    }
    public void showBreadCrumbs( CharSequence title,  CharSequence shortTitle)
    {
        proxyActivity.proxyShowBreadCrumbs(title,shortTitle);
    }
    /**
     * push is passed as given; on PreferenceActivity it decides whether the fragment goes on the
     * back stack.
     */
    public void startPreferenceFragment(Fragment fragment, boolean push)
    {
        proxyActivity.proxyStartPreferenceFragment(fragment,push);
    }
    /**
     * All six arguments go to the proxy in order; resultTo and resultRequestCode name the fragment
     * and code a result is sent back to.
     */
    public void startPreferencePanel( String fragmentClass,  Bundle args, int titleRes,  CharSequence titleText,  Fragment resultTo, int resultRequestCode)
    {
        proxyActivity.proxyStartPreferencePanel(fragmentClass,args,titleRes,titleText,resultTo,resultRequestCode);
    }
    public void startWithFragment( String fragmentName,  Bundle args,  Fragment resultTo, int resultRequestCode)
    {
        proxyActivity.proxyStartWithFragment(fragmentName,args,resultTo,resultRequestCode);
    }
    /**
     * Two overloads: this one names a fragment class with its arguments, the next takes a built
     * Header; each goes to the matching proxy overload.
     */
    public void switchToHeader( String fragmentName,  Bundle args)
    {
        proxyActivity.proxySwitchToHeader(fragmentName,args);
    }
    public void switchToHeader( PreferenceActivity.Header header)
    {
        proxyActivity.proxySwitchToHeader(header);
    }


}
