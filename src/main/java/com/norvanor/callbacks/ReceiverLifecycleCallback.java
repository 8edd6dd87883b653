package com.norvanor.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Callbacks for receiving {@link android.content.BroadcastReceiver} lifecycle events.
 */
public interface ReceiverLifecycleCallback
{
  /**
   * Being called by {@link android.content.BroadcastReceiver#onReceive(Context, Intent)}.
   * @param receiver The {@link android.content.BroadcastReceiver} instance.
   * @param fauxContext Should be ignored as it doesn't point to the actual running container process.
   * @param intent The {@link android.content.Intent} instance passed in.
   */
  void onReceiverReceive(BroadcastReceiver receiver, Context fauxContext, Intent intent);
}
