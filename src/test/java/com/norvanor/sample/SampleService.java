package com.norvanor.sample;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.norvanor.IASService;

public class SampleService extends IASService {
    @Override
    public IBinder onBind(Intent intent) {
        Events.add("service bound");
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Events.add("service started in " + getPackageManager().getClass().getSimpleName());
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (receiver != null) {
            Bundle result = new Bundle();
            result.putString("answer", "done");
            receiver.send(7, result);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Events.add("service destroyed");
        super.onDestroy();
    }
}
