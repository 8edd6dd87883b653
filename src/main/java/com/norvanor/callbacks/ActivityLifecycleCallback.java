package com.norvanor.callbacks;

import android.app.Activity;
import android.os.Bundle;

/**
 * Callbacks for receiving activity lifecycle events.
 */
public interface ActivityLifecycleCallback
{
  /**
   * Being called by {@link android.app.Activity#onCreate(Bundle)}.
   * @param activity The activity instance.
   * @param savedInstanceState The {@link Bundle} instance passed in.
   */
  void onActivityCreate(Activity activity, Bundle savedInstanceState);
  
  /**
   * Being called by {@link android.app.Activity#onStart()}.
   * @param activity The activity instance.
   */
  void onActivityStart(Activity activity);
  
  /**
   * Being called by {@link android.app.Activity#onResume()}.
   * @param activity The activity instance.
   */
  void onActivityResume(Activity activity);
  
  /**
   * Being called by {@link android.app.Activity#onPause()}.
   * @param activity The activity instance.
   */
  void onActivityPause(Activity activity);
  
  /**
   * Being called by {@link android.app.Activity#onStop()}.
   * @param activity The activity instance.
   */
  void onActivityStop(Activity activity);
}
