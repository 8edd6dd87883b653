/*
 * Intent service that logs the action of each intent it handles. onBind returns null, so a client
 * that binds gets no binder.
 */
package com.norvanor.sample;

import android.content.Intent;
import android.os.IBinder;

import com.norvanor.IASIntentService;

public class SampleIntentService extends IASIntentService {
    @Override
    protected void onHandleIntent(Intent intent) {
        Events.add("handled " + intent.getAction());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
