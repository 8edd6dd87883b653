/*
 * Activity group of the demo that logs whether a local activity manager is available after
 * onCreate.
 */
package com.norvanor.sample;

import android.os.Bundle;

import com.norvanor.IASActivityGroup;

public class SampleGroupActivity extends IASActivityGroup {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Events.add("group with manager " + (getLocalActivityManager() != null));
    }
}
