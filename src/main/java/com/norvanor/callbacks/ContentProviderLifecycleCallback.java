package com.norvanor.callbacks;

import android.content.ContentProvider;

/**
 * Callbacks for receiving {@link android.content.ContentProvider} lifecycle events.
 */
public interface ContentProviderLifecycleCallback
{
  /**
   * Being called by {@link android.content.ContentProvider#onCreate()}.
   * If the callback returns 'false', {@link android.content.ContentProvider#onCreate()} must return false.
   * @param provider The {@link android.content.ContentProvider} instance.
   */
  boolean onContentProviderCreate(ContentProvider provider);
}
