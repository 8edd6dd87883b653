/*
 * Application class of the demo; it logs "application created" after the base onCreate runs.
 */
package com.norvanor.sample;

import com.norvanor.IASApplication;

public class SampleApplication extends IASApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Events.add("application created");
    }
}
