/*
 * Stand-in for the Flurry analytics service, which is not served here. It records sessions and
 * events locally, in the log, and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static int openSessions;

	private FlurryAgent() {
	}

	public static void setReportLocation(boolean reportLocation) {
		// Location is never recorded, whatever is asked.
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
		Log.i(TAG, "session started by " + context.getClass().getName() + " (" + openSessions + " open)");
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
		Log.i(TAG, "session ended by " + context.getClass().getName() + " (" + openSessions + " open)");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		logEvent(eventId, parameters, false);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "event " + eventId + (timed ? " (timed) " : " ") + parameters);
	}
}
