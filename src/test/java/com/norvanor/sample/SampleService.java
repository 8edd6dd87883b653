/*
 * Service of the demo that logs binding, starting and destruction. On start it answers whichever
 * reply channel the caller put in the receiver extra, then leaves the return value to the base
 * class.
 */
package com.norvanor.sample;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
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
        // Logs the simple class name of the package manager the service is given, so a test can
        // see which implementation it runs with.
        Events.add("service started in " + getPackageManager().getClass().getSimpleName());
        Parcelable receiver = intent.getParcelableExtra("receiver");
        // A ResultReceiver gets code 7 with answer "done" and a Messenger gets a message whose
        // what is 7; a missing extra or one of any other type gets no reply.
        if (receiver instanceof ResultReceiver) {
            Bundle result = new Bundle();
            result.putString("answer", "done");
            ((ResultReceiver) receiver).send(7, result);
        } else if (receiver instanceof Messenger) {
            try {
                ((Messenger) receiver).send(Message.obtain(null, 7));
            } catch (RemoteException e) {
                // A failed Messenger send is rethrown unchecked, so the failure reaches the caller
                // of onStartCommand instead of being dropped.
                throw new RuntimeException(e);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Events.add("service destroyed");
        super.onDestroy();
    }
}
