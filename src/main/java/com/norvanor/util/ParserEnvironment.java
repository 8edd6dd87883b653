package com.norvanor.util;

import android.content.Context;
import android.net.Uri;

/**
 * Provides content URIs and the cache size through an implementation that is
 * loaded by class name.
 * 
 */
abstract public class ParserEnvironment {

    /**
     * Loads the implementation by name through this class's loader, creating a new instance per
     * call; any load or construction failure becomes IllegalStateException.
     */
    static synchronized public ParserEnvironment getInstance() {
        ParserEnvironment toReturn;
        final String ENV_CLASSNAME = "com.norvanor.ParserEnvironmentImpl";
        try {
            final Class<? extends ParserEnvironment> clazz = ParserEnvironment.class.getClassLoader()
                    .loadClass(ENV_CLASSNAME).asSubclass(ParserEnvironment.class);
            toReturn = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return toReturn;
    }

    abstract public Uri CONTENT_URI(Context context);

    /* Mapping URI */
    abstract public Uri CONTENT_URI_MAPPING(Context context);

    /* Cache Management */
    abstract public Uri CONTENT_URI_FREE_CACHE(Context context);

    /* Shell Context URI */
    abstract public Uri CONTENT_URI_SHELL_CONTEXT(Context context);

    abstract public int getCacheSizeInMB(Context context);

}
