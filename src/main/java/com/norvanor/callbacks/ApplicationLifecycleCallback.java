package com.norvanor.callbacks;

import android.app.Application;

/**
 * Callbacks for receiving application lifecycle events.
 */
public interface ApplicationLifecycleCallback
{
  /**
   * Being called by {@link android.app.Application#onCreate()}.
   * @param application The application instance.
   */
  void onApplicationCreate(Application application);
}
