/*
 * Broadcast receiver that logs "<name> got <action>". The no-argument constructor, which the
 * system uses for manifest receivers, names it "manifest receiver"; MainActivity.listen passes its
 * own name.
 */
package com.norvanor.sample;

import android.content.Context;
import android.content.Intent;

import com.norvanor.IASBroadcastReceiver;

public class SampleReceiver extends IASBroadcastReceiver {
    private final String name;

    public SampleReceiver() {
        this("manifest receiver");
    }

    public SampleReceiver(String name) {
        this.name = name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Events.add(name + " got " + intent.getAction());
    }
}
