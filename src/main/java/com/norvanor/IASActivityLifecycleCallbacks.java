/*
 * Declares one lifecycle callback per activity event (create, start, resume, pause, stop, save
 * state and destroy), each taking an IASActivity instead of an android.app.Activity.
 */
package com.norvanor;

public interface IASActivityLifecycleCallbacks
{
    public void onActivityCreated(IASActivity activity, android.os.Bundle savedInstanceState);
    public void onActivityDestroyed(IASActivity activity);
    public void onActivityPaused(IASActivity activity);
    public void onActivityResumed(IASActivity activity);
    public void onActivitySaveInstanceState(IASActivity activity, android.os.Bundle outState);
    public void onActivityStarted(IASActivity activity);
    public void onActivityStopped(IASActivity activity);
}
