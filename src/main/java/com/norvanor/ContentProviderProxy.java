/*
 * Stands in for a content provider whose real implementation is an IASContentProvider class loaded
 * at runtime through ProxyEnvironment's dex class loader. attachInfo resolves that target through
 * getTarget, and most later provider calls are forwarded to it; calls that take a Uri first pass
 * it through ProxyEnvironment.remapUri, while call and applyBatch pass their arguments unchanged.
 * Each proxyX method runs the ContentProvider base implementation, so a target can reach default
 * behaviour without re-entering the forwarding overrides. Memory and configuration events go to
 * the target first and then to the base class.
 */
package com.norvanor;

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
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.norvanor.adapters.ContentProviderProxyAdapter;
import com.norvanor.callbacks.ContentProviderLifecycleCallback;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ContentProviderProxy extends ContentProvider implements ContentProviderProxyAdapter {

    /**
     * Set once by getTarget and reused afterwards; stays null when no target class is mapped to
     * this proxy.
     */
    private IASContentProvider target;

    /**
     * Captured from ProxyEnvironment only when getTarget actually resolves a target, not when it
     * returns the cached one.
     */
    private ContentProviderLifecycleCallback lifecycleCallback;

    /**
     * Initializes ProxyEnvironment on first use, looks up the target class name keyed by this
     * proxy's own class name, loads and instantiates it, and links it back to this proxy before
     * returning. The three reflection failures are rethrown unchecked with their message and
     * cause.
     */
    public IASContentProvider getTarget(Context context) {
        if (this.target != null) {
            return this.target;
        }
        if (!ProxyEnvironment.isInitalized())
            ProxyEnvironment.initialize(context);
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        // A failed environment is reported here as IllegalStateException carrying its error text,
        // instead of continuing with an unusable class loader.
        if (proxyEnv.isProxyEnvInvalid()) {
            throw new IllegalStateException("ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());
        }
        lifecycleCallback = proxyEnv.getContentProviderLifecycleCallback();
        String targetClassName = proxyEnv.getTargetNameByComponentName(getClass().getName());
        // No mapping for this proxy class: null is returned and target stays null, so attachInfo
        // falls back to the base provider.
        if (targetClassName == null)
            return null;
        Class<? extends IASContentProvider> targetClass;
        try {
            // asSubclass throws ClassCastException if the loaded class is not an
            // IASContentProvider.
            targetClass = proxyEnv.getDexClassLoader().loadClass(targetClassName).asSubclass(IASContentProvider.class);
            target = targetClass.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (InstantiationException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IllegalAccessException exp) {
            throw new RuntimeException(exp.getMessage(), exp);
        }
        // The back-link is set before returning, so the target can use the proxyX methods from its
        // own attachInfo onward.
        target.setContentProviderProxy(this);

        return target;
    }

    @Override
    public boolean onCreate() {
        // Reports success when there is no target, so a provider without a mapped target still
        // counts as created.
        boolean created = true;

        if (this.target != null) {
            if (lifecycleCallback != null) {
                // The lifecycle callback is notified before the target's own onCreate runs.
                lifecycleCallback.onContentProviderCreate(this);
            }
            created = target.onCreate();
        }

        return created;
    }

    @Override
    public void proxyAttachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    /**
     * Resolves the target here so it exists before later provider calls; with no target, the base
     * attachInfo handles the provider info itself.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        IASContentProvider target = getTarget(context);
        if (target != null) {
            target.attachInfo(context, info);
        } else {
            super.attachInfo(context, info);
        }
    }

    @Override
    public int proxyBulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        // The Uri is remapped through ProxyEnvironment before the target sees it; the other
        // Uri-based overrides below do the same.
        return target.bulkInsert(ProxyEnvironment.getInstance().remapUri(url), values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return target.delete(ProxyEnvironment.getInstance().remapUri(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return target.getType(ProxyEnvironment.getInstance().remapUri(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return target.insert(ProxyEnvironment.getInstance().remapUri(uri), values);
    }

    @Override
    public void proxyOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The target is notified before the base class, and only when one was resolved.
        if (target != null) {
            target.onConfigurationChanged(newConfig);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        if (target != null) {
            target.onLowMemory();
        }

        super.onLowMemory();
    }

    @Override
    public AssetFileDescriptor proxyOpenAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openAssetFile(uri, mode);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return target.openAssetFile(ProxyEnvironment.getInstance().remapUri(uri), mode);
    }

    @Override
    public ParcelFileDescriptor proxyOpenFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFile(uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return target.openFile(ProxyEnvironment.getInstance().remapUri(uri), mode);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return target.query(ProxyEnvironment.getInstance().remapUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return target.update(ProxyEnvironment.getInstance().remapUri(uri), values, selection, selectionArgs);
    }

    @Override
    public ContentProvider getContentProvider() {
        return this;
    }

    @Override
    public boolean proxyIsTemporary() {
        return super.isTemporary();
    }

    @Override
    protected boolean isTemporary() {
        // Falls back to the base answer when no target was resolved.
        return target != null ? target.isTemporary() : super.isTemporary();
    }

    @Override
    public final ParcelFileDescriptor proxyOpenFileHelper(Uri uri, String mode) throws FileNotFoundException {
        // Calls openFileHelper on this provider directly, since this class does not override it.
        return openFileHelper(uri, mode);
    }

    @Override
    public final void proxySetReadPermission(String permission) {
        super.setReadPermission(permission);
    }

    @Override
    public void proxySetWritePermission(String permission) {
        super.setWritePermission(permission);
    }

    @Override
    public void proxySetPathPermissions(PathPermission[] permissions) {
        super.setPathPermissions(permissions);
    }

    @Override
    public ContentProviderResult[] proxyApplyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        return target.applyBatch(operations);
    }

    @Override
    public Bundle proxyCall(String method, String arg, Bundle extras) {
        return super.call(method, arg, extras);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return target.call(method, arg, extras);
    }

    @Override
    public String[] proxyGetStreamTypes(Uri uri, String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return target.getStreamTypes(ProxyEnvironment.getInstance().remapUri(uri), mimeTypeFilter);
    }

    @Override
    public <T>ParcelFileDescriptor proxyOpenPipeHelper(Uri uri, String mimeType, Bundle opts, T args, ContentProvider.PipeDataWriter<T> func) throws FileNotFoundException {
        // Unlike the other proxyX methods, this one remaps the Uri before handing it to the base
        // helper.
        return super.openPipeHelper(ProxyEnvironment.getInstance().remapUri(uri), mimeType, opts, args, func);
    }

    @Override
    public <T>ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args, ContentProvider.PipeDataWriter<T> func) throws FileNotFoundException {
        return null;
    }

    @Override
    public AssetFileDescriptor proxyOpenTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        return target.openTypedAssetFile(ProxyEnvironment.getInstance().remapUri(uri), mimeTypeFilter, opts);
    }

    @Override
    public void proxyShutdown() {
        super.shutdown();
    }

    @Override
    public void shutdown() {
        target.shutdown();
    }

    @Override
    public void proxyOnTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onTrimMemory(int level) {
        // Same order as onLowMemory: target first when present, then the base class.
        if (target != null) {
            target.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }
}
