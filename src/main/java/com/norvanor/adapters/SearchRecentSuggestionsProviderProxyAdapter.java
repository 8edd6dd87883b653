/*
 * Adds the four data calls, the type lookup, creation and suggestion setup of
 * SearchRecentSuggestionsProvider to the provider calls it extends.
 */
package com.norvanor.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The calls of an IASSearchRecentSuggestionsProvider on its host.
 */
public interface SearchRecentSuggestionsProviderProxyAdapter extends ContentProviderProxyAdapter {

    int proxyDelete(Uri uri, String selection, String[] selectionArgs);
    String proxyGetType(Uri uri);
    Uri proxyInsert(Uri uri, ContentValues values);
    boolean proxyOnCreate();
    Cursor proxyQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
    int proxyUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);
    /**
     * The mode carries SearchRecentSuggestionsProvider flags, such as DATABASE_MODE_QUERIES, which
     * may be combined with DATABASE_MODE_2LINES.
     */
    void proxySetupSuggestions(String authority, int mode);
}
