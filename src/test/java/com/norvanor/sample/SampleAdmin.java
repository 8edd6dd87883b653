/*
 * Device admin receiver of the demo that only logs when it is enabled.
 */
package com.norvanor.sample;

import android.content.Context;
import android.content.Intent;

import com.norvanor.IASDeviceAdminReceiver;

public class SampleAdmin extends IASDeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        Events.add("admin enabled");
    }
}
