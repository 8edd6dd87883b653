/*
 * Abstract provider base that code subclasses in place of ContentProvider: query, insert, update,
 * delete, getType and onCreate are left abstract, while bulk insert, file opening, batches, call,
 * stream types, permission setters and lifecycle events go to a ContentProviderProxyAdapter.
 * setContentProviderProxy stores both the adapter and the real ContentProvider it wraps. The
 * getContext and get*Permission getters read that real provider directly, whereas the setters and
 * other helpers go through the adapter. Both fields stay null until that setter runs, so every
 * delegating method needs it called first.
 */
package com.norvanor;

import android.content.ComponentCallbacks;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.norvanor.adapters.ContentProviderProxyAdapter;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class IASContentProvider implements ComponentCallbacks {
    /**
     * The platform provider taken from the adapter; the read-only getters and getContentProvider
     * use it directly.
     */
    private ContentProvider provider;
    private ContentProviderProxyAdapter providerProxy;

    public abstract int delete( Uri uri,  String selection,  String[] selectionArgs);

    public abstract String getType( Uri uri);

    public abstract boolean onCreate();

    public abstract Cursor query( Uri uri,  String[] projection,  String selection,  String[] selectionArgs,  String sortOrder) ;

    public abstract int update( Uri uri,  ContentValues values,  String selection,  String[] selectionArgs);

    public abstract Uri insert( Uri uri,  ContentValues values);
    public void setContentProviderProxy(ContentProviderProxyAdapter provider)
    {
        this.provider = provider.getContentProvider();
        this.providerProxy = provider;
    }


    public void attachInfo( Context context,  ProviderInfo info)
    {
        // Passes a new ContextProxy built around the incoming context, not the context itself, to
        // the adapter.
        providerProxy.proxyAttachInfo(new ContextProxy(context),info);
    }

    public int bulkInsert( Uri uri,  ContentValues[] values)
    {
        return providerProxy.proxyBulkInsert(uri,values);
    }

    public final Context getContext()  {
        return provider.getContext();

    }

    public final String getReadPermission()  {
        return provider.getReadPermission();

    }

    public final String getWritePermission()  {
        return provider.getWritePermission();

    }

    public void onConfigurationChanged( Configuration newConfig)  {
        providerProxy.proxyOnConfigurationChanged(newConfig);

    }

    /**
     * Empty and, unlike onConfigurationChanged and onTrimMemory, not forwarded, so low-memory
     * events stop here unless a subclass overrides it.
     */
    public void onLowMemory() {}

    public AssetFileDescriptor openAssetFile( Uri uri,  String mode) throws FileNotFoundException {
        return providerProxy.proxyOpenAssetFile(uri,mode);
    }

    public ParcelFileDescriptor openFile( Uri uri,  String mode) throws FileNotFoundException {
        return providerProxy.proxyOpenFile(uri,mode);
    }

    protected boolean isTemporary()  {
        return providerProxy.proxyIsTemporary();

    }

    /**
     * Final like the permission setters, so a subclass cannot change that these helpers go to the
     * adapter.
     */
    protected final ParcelFileDescriptor openFileHelper( Uri uri,  String mode) throws FileNotFoundException  {
        return providerProxy.proxyOpenFileHelper(uri,mode);

    }

    protected final void setReadPermission( String permission)  {
        providerProxy.proxySetReadPermission(permission);

    }

    protected final void setWritePermission( String permission)  {
        providerProxy.proxySetWritePermission(permission);

    }
    /**
     * Exposes the real provider; it is null before setContentProviderProxy.
     */
    public ContentProvider getContentProvider()
    {
        return provider;
    }

    public ContentProviderResult[] applyBatch( ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        return providerProxy.proxyApplyBatch(operations);
    }

    public Bundle call( String method,  String arg,  Bundle extras)  {
        return providerProxy.proxyCall(method,arg,extras);

    }

    public String[] getStreamTypes( Uri uri,  String mimeTypeFilter) {
        return providerProxy.proxyGetStreamTypes(uri,mimeTypeFilter);
    }

    /**
     * The type parameter T ties args to the PipeDataWriter that will write it, so the compiler
     * checks they match before the adapter receives both.
     */
    public <T> ParcelFileDescriptor openPipeHelper( Uri uri,  String mimeType,  Bundle opts,  T args,  ContentProvider.PipeDataWriter<T> func) throws FileNotFoundException {
        return providerProxy.proxyOpenPipeHelper(uri,mimeType,opts,args,func);
    }

    public AssetFileDescriptor openTypedAssetFile( Uri uri,  String mimeType,  Bundle opts) throws FileNotFoundException {
        return providerProxy.proxyOpenTypedAssetFile(uri,mimeType,opts);
    }

    /**
     * Shutdown is forwarded, so any teardown happens in the adapter and not in this class.
     */
    public void shutdown() {
        providerProxy.proxyShutdown();
    }

    public void onTrimMemory(int level) {
        providerProxy.proxyOnTrimMemory(level);
    }
}
