/*
 * Declares, with the platform signatures, the ContentProvider members outside the query, insert,
 * update and delete set that a provider may call on itself or receive from the framework. Several
 * throw FileNotFoundException or OperationApplicationException exactly as the platform methods do.
 * The methods without the proxy prefix return the provider, its Context and its permission strings
 * rather than pass on a callback.
 */
package com.norvanor.adapters;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PathPermission;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * What an IASContentProvider calls on the provider that hosts it.
 */
public interface ContentProviderProxyAdapter {

    void proxyAttachInfo(Context context, ProviderInfo info);
    int proxyBulkInsert(Uri uri, ContentValues[] values);
    void proxyOnConfigurationChanged(Configuration newConfig);
    AssetFileDescriptor proxyOpenAssetFile(Uri uri, String mode) throws FileNotFoundException;
    ParcelFileDescriptor proxyOpenFile(Uri uri, String mode) throws FileNotFoundException;
    ContentProvider getContentProvider();
    boolean proxyIsTemporary();
    /**
     * Matches the platform's openFileHelper, which opens the file named in the _data column of the
     * row that a query on the Uri returns.
     */
    ParcelFileDescriptor proxyOpenFileHelper(Uri uri, String mode) throws FileNotFoundException;
    void proxySetReadPermission(String permission);
    void proxySetWritePermission(String permission);
    void proxySetPathPermissions(PathPermission[] permissions);
    /**
     * Throws OperationApplicationException as applyBatch does, so a caller sees a failed operation
     * in the same way.
     */
    ContentProviderResult[] proxyApplyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException;
    Bundle proxyCall(String method, String arg, Bundle extras);
    String[] proxyGetStreamTypes(Uri uri, String mimeTypeFilter);
    <T>ParcelFileDescriptor proxyOpenPipeHelper(Uri uri, String mimeType, Bundle opts, T args, ContentProvider.PipeDataWriter<T> func) throws FileNotFoundException;
    AssetFileDescriptor proxyOpenTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException;
    /**
     * Like ContentProvider.shutdown, which exists from level 11.
     */
    void proxyShutdown();
    void proxyOnTrimMemory(int level);
    Context getContext();
    String getReadPermission();
    String getWritePermission();
}
