package com.norvanor.callbacks;

import android.app.Service;
import android.content.Intent;

/**
 * Callbacks for receiving {@link android.app.Service} lifecycle events.
 */
public interface ServiceLifecycleCallback
{
  /**
   * Being called by {@link android.app.Service#onCreate()}.
   * @param service The {@link android.app.Service} instance.
   */
  void onServiceCreate(Service service);
  
  /**
   * Being called by {@link android.app.Service#onStart(Intent, int)}.
   * Note: This is only for Android 1.6 and earlier.
   * @param service The {@link android.app.Service} instance.
   * @param intent The {@link android.content.Intent} instance that was passed in.
   * @param startId The service's start ID passed in.
   */
  void onServiceStart(Service service, Intent intent, int startId);
  
  /**
   * Being called by {@link android.app.Service#onStartCommand(Intent, int, int)}.
   * @param service The {@link android.app.Service} instance.
   * @param intent The {@link android.content.Intent} instance passed in.
   * @param flags The flags passed in.
   * @param startId The service's start ID passed in.
   * @return The value to be returned by the shim service back to the platform.
   */
  int onServiceStartCommand(Service service, Intent intent, int flags, int startId);
  
  /**
   * Being called by {@link android.app.Service#onDestroy()}.
   * @param service The {@link android.app.Service} instance.
   */
  void onServiceDestroy(Service service);
}
