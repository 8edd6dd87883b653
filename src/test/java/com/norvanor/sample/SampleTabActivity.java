/*
 * Tab activity that adds one tab, tagged one, whose content is an empty TextView, then logs the
 * current tab tag. Because it is the first tab added, TabHost makes it current and the log reads
 * "tab one".
 */
package com.norvanor.sample;

import android.os.Bundle;

import com.norvanor.IASTabActivity;

public class SampleTabActivity extends IASTabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTabHost().addTab(getTabHost().newTabSpec("one").setIndicator("One")
                .setContent(new android.widget.TabHost.TabContentFactory() {
                    public android.view.View createTabContent(String tag) {
                        return new android.widget.TextView(getTabHost().getContext());
                    }
                }));
        Events.add("tab " + getTabHost().getCurrentTabTag());
    }
}
