package com.norvanor.proxy;

/**
 * A placeholder of the shell's managed process (see the manifest): it runs the target component
 * mapped to it.
 */
public class ContentProviderProxy1 extends com.norvanor.ContentProviderProxy {
}
