/*
 * Reports analytics for activities in the proxy environment. Starting an activity opens a Flurry
 * session with the key from FlurryKeyFactory, with location reporting off. It then logs an event
 * naming the target package, the stored GUID and the activity class. Stopping the activity ends
 * that session, and create, resume and pause do nothing.
 */
package com.norvanor.devappsdirect.callbacks;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.norvanor.ProxyEnvironment;
import com.norvanor.devappsdirect.FlurryKeyFactory;

import java.util.HashMap;

public class ActivityLifecycleCallback implements com.norvanor.callbacks.ActivityLifecycleCallback{

	@Override
	public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResume(Activity activity) {

	}

	@Override
	public void onActivityPause(Activity activity) {

	}

	@Override
	public void onActivityStart(Activity activity) {
		FlurryAgent.setReportLocation(false);
		// Each session opened here is closed by onEndSession in onActivityStop for the same
		// activity.
		FlurryAgent.onStartSession(activity,FlurryKeyFactory.getInstance(activity).getFlurryKey());

		// Report the started activity of the target app to analytics.
		ProxyEnvironment proxyEnvironment = ProxyEnvironment.getInstance();
		HashMap<String, String> mapKeyValue = new HashMap<String, String>();

		mapKeyValue.put("AppPkg", proxyEnvironment.getTargetPackageName());
		// GUID stays null until ApplicationLifecycleCallback.onApplicationCreate finds a stored
		// value, and HashMap accepts that null.
		mapKeyValue.put("GUID", ApplicationLifecycleCallback.GUID);
		mapKeyValue.put("Activity", activity.getComponentName().getClassName());
		FlurryAgent.logEvent("Target activity started", mapKeyValue);
	}

	@Override
	public void onActivityStop(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}

}
