package com.norvanor.devappsdirect.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * While "refresh.enabled" is on, starts FetcherService every REFRESH_INTERVAL, counted from
 * "lastscheduledrefresh" in the default preferences (0 after a boot or after auto-refresh was
 * turned off, so the first refresh comes at once).
 */
public class RefreshService extends Service {

	public static final long REFRESH_INTERVAL = 4 * 60 * 60 * 1000L;

	private final Handler handler = new Handler();

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RefreshService.this);
			if (!prefs.getBoolean("refresh.enabled", false)) {
				stopSelf();
				return;
			}
			prefs.edit().putLong("lastscheduledrefresh", System.currentTimeMillis()).commit();
			startService(new Intent(RefreshService.this, FetcherService.class));
			schedule();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		schedule();
		return START_STICKY;
	}

	private void schedule() {
		handler.removeCallbacks(refresh);
		long last = PreferenceManager.getDefaultSharedPreferences(this).getLong("lastscheduledrefresh", 0);
		handler.postDelayed(refresh, Math.max(0, last + REFRESH_INTERVAL - System.currentTimeMillis()));
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(refresh);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
