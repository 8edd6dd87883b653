/*
 * Forwards a hosted target's content-provider calls to the suggestions adapter. It also delivers
 * the authority and mode the target picks to that adapter, whichever of setupSuggestions and
 * setContentProviderProxy runs first. The values are stored, so a setup call made before the proxy
 * exists is replayed when the proxy arrives. The provider operations themselves need the proxy set
 * and throw NullPointerException before then.
 */
package com.norvanor;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.norvanor.adapters.SearchRecentSuggestionsProviderProxyAdapter;

/**
 * Recent-suggestions provider facade of a target. The suggestion table is the platform
 * SearchRecentSuggestionsProvider's own, reached through the proxy that hosts this target; the
 * authority and mode set up in the target's constructor are handed on once the proxy is set.
 */
public class IASSearchRecentSuggestionsProvider extends IASContentProvider {

    /**
     * Passed through unchanged as the mode; these match the values of the platform
     * SearchRecentSuggestionsProvider constants of the same names.
     */
    public static final int DATABASE_MODE_QUERIES = 1;
    public static final int DATABASE_MODE_2LINES = 2;

    private SearchRecentSuggestionsProviderProxyAdapter providerProxy;
    private String authority;
    private int mode;

    public void setContentProviderProxy(SearchRecentSuggestionsProviderProxyAdapter provider) {
        super.setContentProviderProxy(provider);
        this.providerProxy = provider;
        // A null authority means no setup has been stored, so nothing is sent; for example,
        // setupSuggestions("a", 1) made in the constructor reaches the adapter here as
        // proxySetupSuggestions("a", 1).
        if (authority != null) {
            provider.proxySetupSuggestions(authority, mode);
        }
    }

    protected void setupSuggestions(String authority, int mode) {
        this.authority = authority;
        this.mode = mode;
        // Null while the target is still being constructed, so the values only wait for
        // setContentProviderProxy.
        if (providerProxy != null) {
            providerProxy.proxySetupSuggestions(authority, mode);
        }
    }

    @Override
    public boolean onCreate() {
        return providerProxy.proxyOnCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return providerProxy.proxyQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return providerProxy.proxyInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return providerProxy.proxyUpdate(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return providerProxy.proxyDelete(uri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return providerProxy.proxyGetType(uri);
    }
}
