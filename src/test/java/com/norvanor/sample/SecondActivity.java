/*
 * Activity opened by MainActivity.openSecond; it logs the greeting extra and the class named by
 * its launching intent's component.
 */
package com.norvanor.sample;

import android.os.Bundle;

import com.norvanor.IASActivity;

public class SecondActivity extends IASActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Events.add("second created with " + getIntent().getStringExtra("greeting") + " for "
                + getIntent().getComponent().getClassName());
    }
}
