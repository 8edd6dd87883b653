package com.norvanor.callbacks;

/**
 * Factory to get instances of various callback interfaces as the actual instances might
 * only happen in the Managed Process.
 */
public interface LifecycleCallbackFactory
{
  /**
   * Obtains an instance for the {@link com.norvanor.callbacks.ActivityLifecycleCallback} interface.
   * @return Instance of the callback, or null if not exist.
   */
  ActivityLifecycleCallback getActivityLifecycleCallback();
  
  /**
   * Obtains an instance for the {@link com.norvanor.callbacks.ServiceLifecycleCallback} interface.
   * @return Instance of the callback, or null if not exist.
   */
  ServiceLifecycleCallback getServiceLifecycleCallback();
  
  /**
   * Obtains an instance for the {@link com.norvanor.callbacks.ContentProviderLifecycleCallback} interface.
   * @return Instance of the callback, or null if not exist.
   */
  ContentProviderLifecycleCallback getContentProviderLifecycleCallback();
  
  /**
   * Obtains an instance for the {@link com.norvanor.callbacks.ReceiverLifecycleCallback} interface.
   * @return Instance of the callback, or null if not exist.
   */
  ReceiverLifecycleCallback getReceiverLifecycleCallback();
  
  /**
   * Obtains an instance for the {@link com.norvanor.callbacks.ApplicationLifecycleCallback} interface.
   * @return Instance of the callback, or null if not exist.
   */
  ApplicationLifecycleCallback getApplicationLifecycleCallback();
}
