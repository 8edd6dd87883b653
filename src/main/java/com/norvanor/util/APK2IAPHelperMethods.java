package com.norvanor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.norvanor.IASBroadcastReceiver;

/**
 * Helper methods that register and unregister the broadcast receiver wrapped
 * by an IASBroadcastReceiver on a given context.
 * 
 */
public class APK2IAPHelperMethods {
	/**
	 * Registers the wrapped BroadcastReceiver, not the IASBroadcastReceiver itself, so
	 * unregistering must go through the same wrapper.
	 */
	public static Intent registerReceiver(Context _this,
			IASBroadcastReceiver receiver, IntentFilter filter) {
		return _this
				.registerReceiver(platformReceiver(receiver), filter);
	}

	public static Intent registerReceiver(Context _this,
			IASBroadcastReceiver receiver, IntentFilter filter,
			String broadcastPermission, Handler scheduler) {
		return _this.registerReceiver(platformReceiver(receiver), filter,
				broadcastPermission, scheduler);
	}

	/**
	 * A receiver that target code made itself has no platform receiver yet: it gets one that hands
	 * each broadcast to it.
	 */
	private static BroadcastReceiver platformReceiver(final IASBroadcastReceiver receiver) {
		if (receiver.getBroadcastReceiver() == null) {
			receiver.setBroadcastReceiverProxy(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					receiver.onReceive(context, intent);
				}
			});
		}
		return receiver.getBroadcastReceiver();
	}

	/**
	 * Android throws IllegalArgumentException if the wrapped receiver was never registered on this
	 * context.
	 */
	public static void unregisterReceiver(Context _this,
			IASBroadcastReceiver receiver) {
		_this.unregisterReceiver(receiver.getBroadcastReceiver());
	}

	/** Intentionally does nothing */
	public static void NoOp() {
	}
}
