/*
 * Accessibility service of the demo that logs its creation with its package name, and logs the
 * type of each event it receives; interruptions are ignored.
 */
package com.norvanor.sample;

import android.view.accessibility.AccessibilityEvent;

import com.norvanor.IASAccessibilityService;

public class SampleAccessibility extends IASAccessibilityService {
    @Override
    public void onCreate() {
        Events.add("accessibility created in " + getPackageName());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Events.add("accessibility event " + event.getEventType());
    }

    @Override
    public void onInterrupt() {
    }
}
