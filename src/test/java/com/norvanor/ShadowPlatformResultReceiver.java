package com.norvanor;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric leaves out: its own ResultReceiver shadow hands a result
 * straight to the object it is sent on, so a receiver read back from a parcel never reaches the
 * one that was parcelled. With no method here the platform's ResultReceiver runs, and a result
 * goes through the binder to the parcelled receiver, on its handler.
 */
@Implements(ResultReceiver.class)
public class ShadowPlatformResultReceiver {
}
