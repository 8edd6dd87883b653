/*
 * Expandable list activity of the demo that logs whether the base class provided an expandable
 * list view after onCreate.
 */
package com.norvanor.sample;

import android.os.Bundle;

import com.norvanor.IASExpandableListActivity;

public class SampleExpandableListActivity extends IASExpandableListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Events.add("expandable list " + (getExpandableListView() != null));
    }
}
