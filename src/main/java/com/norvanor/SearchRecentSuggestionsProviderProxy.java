/*
 * Acts as a search-suggestions content provider whose real behavior lives in a target class loaded
 * at runtime. On attachInfo, getTarget reads the shared ProxyEnvironment and looks up a target
 * class name under this proxy's class name. It then loads that class through the environment's dex
 * class loader, instantiates it and hands it this proxy. After that, most framework calls go to
 * the target when one exists and to the superclass otherwise. Some memory, configuration and
 * suggestion callbacks go to both. The proxy-prefixed methods expose the superclass or protected
 * ContentProvider implementations to outside callers.
 */
package com.norvanor;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.PathPermission;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.norvanor.adapters.SearchRecentSuggestionsProviderProxyAdapter;
import com.norvanor.callbacks.ContentProviderLifecycleCallback;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SearchRecentSuggestionsProviderProxy extends SearchRecentSuggestionsProvider 
            implements SearchRecentSuggestionsProviderProxyAdapter{

    /**
     * Set only by getTarget and never cleared; while it is null, every override falls back to the
     * superclass.
     */
    private IASSearchRecentSuggestionsProvider target;
    /**
     * Fetched in getTarget only once the environment has been initialized and found valid, even
     * when no target class is mapped. onCreate uses it only when a target exists.
     */
    private ContentProviderLifecycleCallback lifecycleCallback;
    
    /**
     * Returns the cached target when there is one. Otherwise it looks up this proxy's own class
     * name in the environment. A mapped name is loaded, built with its no-argument constructor and
     * cached. A null mapping returns null and leaves target unset, so a later call would look
     * again.
     */
    public IASSearchRecentSuggestionsProvider getTarget(Context context) {
        IASSearchRecentSuggestionsProvider rtnVal = null;
        
        if (target != null) {
            rtnVal = target;
        }
        else {
            
            // Initializes the environment from the given context only if nothing has done so yet.
            if(!ProxyEnvironment.isInitalized())
            {
                ProxyEnvironment.initialize(context);
            }
            
            ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
            
            // A failed environment stops provider setup with an IllegalStateException that carries
            // the recorded error, instead of returning null.
            if(proxyEnv.isProxyEnvInvalid())
            {
                throw new IllegalStateException("ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());
            }
            
            this.lifecycleCallback = proxyEnv.getContentProviderLifecycleCallback();

            String targetClassName = proxyEnv
                    .getTargetNameByComponentName(this.getClass().getName());

            if (targetClassName == null) {
                rtnVal = null;
            }
            else {
                try {
                    // asSubclass throws ClassCastException if the loaded class does not implement
                    // IASSearchRecentSuggestionsProvider, and that exception is not caught below.
                    Class<? extends IASSearchRecentSuggestionsProvider> targetClass = proxyEnv
                            .getDexClassLoader().loadClass(targetClassName)
                            .asSubclass(IASSearchRecentSuggestionsProvider.class);

                    this.target = targetClass.newInstance();
                }
                catch (ClassNotFoundException ex) {
                    // Checked reflection failures are rethrown as unchecked RuntimeExceptions with
                    // the cause kept, so getTarget needs no throws clause.
                    throw new RuntimeException(ex.getMessage(), ex);
                }
                catch (InstantiationException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                catch (IllegalAccessException exp) {
                    throw new RuntimeException(exp.getMessage(), exp);
                }

                // The target receives this proxy before getTarget returns it, so it holds the
                // proxy before its own attachInfo runs.
                this.target.setContentProviderProxy(this);
                rtnVal = target;
            }
        }

        return rtnVal;
    }

    public void proxyAttachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
    }
    
    /**
     * This is the only caller of getTarget, so a target exists only after the framework attaches
     * this provider. When there is a target, the superclass attachInfo is skipped here, and
     * proxyAttachInfo is the route to it.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        IASContentProvider target = this
                .getTarget(context);

        if (target != null) {
            target.attachInfo(context, info);
        }
        else {
            super.attachInfo(context, info);
        }

    }

    public int proxyBulkInsert(Uri uri, ContentValues[] values)
    {
        return super.bulkInsert(uri, values);
    }
    
    @Override
    public int bulkInsert(Uri uri,
        ContentValues[] values) {
        // Without a target created by attachInfo, the superclass answers, as in attachInfo and
        // onCreate.
        return target != null ? target.bulkInsert(uri, values) : super.bulkInsert(uri, values);
    }

    public void proxyOnConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Unlike the data methods, both the target and the superclass hear about the change, target
     * first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (target != null) {
            target
                    .onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);

    }
    
    /**
     * Same double dispatch as onConfigurationChanged: the target is notified first, then the
     * superclass always runs.
     */
    public void onLowMemory() {
        if (target != null) {
            target.onLowMemory();
        }
        super.onLowMemory();
    }

    public AssetFileDescriptor proxyOpenAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        return super.openAssetFile(uri, mode);
    }
    
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        return target != null ? target
                .openAssetFile(uri, mode) : super.openAssetFile(uri, mode);
    }

    public ParcelFileDescriptor proxyOpenFile(Uri uri, String mode) throws FileNotFoundException
    {
        return super.openFile(uri, mode);
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        return target != null ? target.openFile(uri, mode) : super.openFile(uri, mode);
    }

    /**
     * Gives callers of the adapter interface this object as a plain ContentProvider.
     */
    public ContentProvider getContentProvider()
    {
        return this;
    }

    public boolean proxyIsTemporary()
    {
        return super.isTemporary();
    }

    @Override
    protected boolean isTemporary() {
        return target != null ? target.isTemporary()
                : super.isTemporary();
    }

    /**
     * openFileHelper finds the file through the "_data" column using this object's query, so that
     * lookup goes to the target when one exists.
     */
    public final ParcelFileDescriptor proxyOpenFileHelper(Uri uri, String mode) throws FileNotFoundException
    {
        return openFileHelper(uri, mode);
    }

    /**
     * setReadPermission and setWritePermission are protected in ContentProvider; these wrappers
     * make them callable from outside the class.
     */
    public final void proxySetReadPermission(String permission)
    {
        setReadPermission(permission);
    }
    
    public void proxySetWritePermission(String permission)
    {
        setWritePermission(permission);
    }
    
    public void proxySetPathPermissions(PathPermission[] permissions)
    {
        super.setPathPermissions(permissions);
    }

    /**
     * The superclass applyBatch applies each operation through this provider's own insert, update
     * and delete, so those calls still reach the target when one exists.
     */
    public ContentProviderResult[] proxyApplyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        return super.applyBatch(operations);
    }

    
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return target != null ? target.applyBatch(operations) : super.applyBatch(operations);
    }

    public Bundle proxyCall(String method, String arg, Bundle extras)
    {
        return super.call(method, arg, extras);
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return target != null ? target.call(method, arg, extras) : super.call(method, arg, extras);
    }

    public String[] proxyGetStreamTypes(Uri uri, String mimeTypeFilter)
    {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    /**
     * The remapped uri goes only to the target; the superclass gets the original. Remapping runs
     * even when target is null.
     */
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {

        Uri targetUri = ProxyEnvironment.getInstance().remapUri(uri);
        return target != null ? target.getStreamTypes(targetUri,
                mimeTypeFilter) : super.getStreamTypes(uri, mimeTypeFilter);
    }

    /**
     * Unlike the other proxy-prefixed methods, this one remaps the uri before calling the
     * superclass.
     */
    public <T> ParcelFileDescriptor proxyOpenPipeHelper(Uri uri, String mimeType,
            Bundle opts, T args, PipeDataWriter<T> func)
            throws FileNotFoundException
    {
        Uri targetUri = ProxyEnvironment.getInstance().remapUri(uri);
        return super.openPipeHelper(targetUri, mimeType, opts, args, func);
    }
    
    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType,
            Bundle opts, T args, PipeDataWriter<T> func)
            throws FileNotFoundException {
        return null;
    }

    public AssetFileDescriptor proxyOpenTypedAssetFile(Uri uri, String mimeTypeFilter,
            Bundle opts) throws FileNotFoundException {
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }
    
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
            Bundle opts) throws FileNotFoundException {
        // As in getStreamTypes, only the target sees the remapped uri.
        Uri targetUri = ProxyEnvironment.getInstance().remapUri(uri);
        return target != null ? target.openTypedAssetFile(targetUri, mimeTypeFilter,
                opts) : super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    public void proxyShutdown()
    {
        super.shutdown();
    }
    
    /**
     * Either the target or the superclass shuts down, not both.
     */
    @Override
    public void shutdown() {
        if (target != null) {
            target.shutdown();
        } else {
            super.shutdown();
        }
    }

    public void proxyOnTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }
    
    /**
     * The target trims first, then the superclass always trims at the same level.
     */
    @Override
    public void onTrimMemory(int level) {

        if (target != null) {
            target.onTrimMemory(level);
        }
        super.onTrimMemory(level);

    }

    public int proxyDelete(Uri uri, String selection, String[] selectionArgs)
    {
        return super.delete(uri, selection, selectionArgs);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return target != null ? target.delete(uri, selection, selectionArgs) : super.delete(uri, selection, selectionArgs);
    }

    public String proxyGetType(Uri uri)
    {
        return super.getType(uri);
    }
    
    @Override
    public String getType(Uri uri) {
        return target != null ? target.getType(uri) : super.getType(uri);
    }

    public Uri proxyInsert(Uri uri, ContentValues values)
    {
        return super.insert(uri, values);
    }

    public Uri insert(Uri uri, ContentValues values) {
        return target != null ? target.insert(uri, values) : super.insert(uri, values);
    }

    public boolean proxyOnCreate()
    {
        return super.onCreate();
    }
    
    /**
     * Reads target as attachInfo left it. The lifecycle callback fires before target.onCreate, and
     * only when both exist; the target's result becomes the provider's result.
     */
    @Override
    public boolean onCreate() {

        boolean rtnVal = false;

        if (target != null) {
            if (lifecycleCallback != null) {
                this.lifecycleCallback
                        .onContentProviderCreate(this);
            }

            rtnVal = target.onCreate();
        }
        else {
            // The superclass onCreate throws IllegalArgumentException unless setupSuggestions has
            // already stored a non-null authority and a non-zero mode.
            rtnVal = super.onCreate();
        }

        return rtnVal;
    }

    public Cursor proxyQuery(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * No uri remapping here, unlike getStreamTypes and openTypedAssetFile.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return target != null ? target.query(uri, projection, selection,
                selectionArgs, sortOrder) : super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public int proxyUpdate(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        return super.update(uri, values, selection, selectionArgs);
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return target != null ? target.update(uri, values, selection,
                selectionArgs) : super.update(uri, values, selection, selectionArgs);
    }

    /**
     * Runs only the superclass setup, without telling the target.
     */
    public void proxySetupSuggestions(String authority, int mode)
    {
        super.setupSuggestions(authority, mode);
    }
    
    /**
     * The target is called first, then the superclass always records the authority and mode. The
     * superclass throws IllegalArgumentException if mode lacks the query-recording flag, and by
     * then the target has already been called.
     */
    @Override
    protected void setupSuggestions(String authority, int mode) {

        if (target != null) {
            target.setupSuggestions(authority, mode);
        }
        super.setupSuggestions(authority, mode);
    }

}
