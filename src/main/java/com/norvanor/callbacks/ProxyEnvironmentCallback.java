package com.norvanor.callbacks;

import android.content.Context;

/**
 * Callback to exposes how a particular process is being set up in Abs.
 */
public interface ProxyEnvironmentCallback
{
  /**
   * Answer the callback.
   * @param processName The current process name that was setup in Abs.
   * @param context The context instance of current runtime instance.
   */
  void onManagedProcessInit(String processName, Context context);
}
