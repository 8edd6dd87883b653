/*
 * Supplies the shell's parser environment: each of the four URI methods and the cache size returns
 * the matching static IASInstallProvider value for the context it is given. No state is kept
 * between calls, so they may run in any order.
 */
package com.norvanor;

import android.content.Context;
import android.net.Uri;

import com.norvanor.install.IASInstallProvider;
import com.norvanor.util.ParserEnvironment;

/**
 * The parser environment of the shell: the install provider's URIs and cache size.
 */
public class ParserEnvironmentImpl extends ParserEnvironment {

    @Override
    public Uri CONTENT_URI(Context context) {
        return IASInstallProvider.CONTENT_URI(context);
    }

    @Override
    public Uri CONTENT_URI_MAPPING(Context context) {
        return IASInstallProvider.CONTENT_URI_MAPPING(context);
    }

    @Override
    public Uri CONTENT_URI_FREE_CACHE(Context context) {
        return IASInstallProvider.CONTENT_URI_FREE_CACHE(context);
    }

    @Override
    public Uri CONTENT_URI_SHELL_CONTEXT(Context context) {
        return IASInstallProvider.CONTENT_URI_SHELL_CONTEXT(context);
    }

    @Override
    public int getCacheSizeInMB(Context context) {
        // Returned as IASInstallProvider computes it, with no conversion here.
        return IASInstallProvider.getCacheSizeInMB(context);
    }
}
