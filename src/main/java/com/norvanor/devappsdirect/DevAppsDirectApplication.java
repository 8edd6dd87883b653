/*
 * Starts crash reporting and keeps a random per-install identifier in private preferences, which
 * is used as the GUID in analytics and crash data. onCreate either creates and stores the
 * identifier together with the current version code, or reads it back and notes whether the
 * version code changed. The static getGUID logs that first-run or upgrade fact once, as an
 * analytics event, on its first call. onCreate also asks the install provider to clear its cache
 * once, and records that it did so with a preference flag.
 */
package com.norvanor.devappsdirect;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.norvanor.ApplicationProxy;
import com.norvanor.IASApplication;
import com.norvanor.install.IASInstallProvider;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class DevAppsDirectApplication extends IASApplication {

	private String GUID;
	/**
	 * One-shot flags: onCreate sets at most one of them, and the first getGUID call clears it
	 * after logging.
	 */
	private boolean guidCreated = false;
	private boolean dadUpdated = false;

	@Override
	public void onCreate() {
		super.onCreate();

		//Hack to force loading of AsyncTask on main thread at startup
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		//Start ACRA
		ACRA.init(this);

		//Check for existing GUID. If none exists, generate and store
		SharedPreferences pref = getSharedPreferences("org.norvanor." + "ANALYTICS_INFO_PREF", Context.MODE_PRIVATE);
		// First run on this install: create the identifier and record the version code it was
		// created under.
		if (!pref.contains("ANALYTICS_INFO_KEY")) {
			try {
				guidCreated = true;
				dadUpdated = false;
				SecretKey key = generateKey();
				// The 256-bit key gives 32 bytes, which encode to 44 Base64 characters; the
				// DEFAULT flags also add a trailing line break.
				GUID = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);

				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				SharedPreferences.Editor edit = pref.edit();

				edit.putString("ANALYTICS_INFO_KEY", GUID);
				edit.putString("ANALYTICS_INFO_VERSION_CODE_KEY", Integer.toString(packageInfo.versionCode));
				edit.commit();
			} catch (NoSuchAlgorithmException e) {
				Log.e(DevAppsDirectApplication.class.getSimpleName(), e.getMessage());
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(DevAppsDirectApplication.class.getSimpleName(), e.getMessage());
			}
		} else {
			guidCreated = false;
			GUID = pref.getString("ANALYTICS_INFO_KEY", "");

			// A missing stored version reads as 0, so it differs from any real version code and is
			// reported as an upgrade.
			int lastVersionCode = Integer.valueOf(pref.getString("ANALYTICS_INFO_VERSION_CODE_KEY", "0"));
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				if (packageInfo.versionCode != lastVersionCode) {
					dadUpdated = true;
					SharedPreferences.Editor edit = pref.edit();

					edit.putString("ANALYTICS_INFO_VERSION_CODE_KEY", Integer.toString(packageInfo.versionCode));
					edit.commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(DevAppsDirectApplication.class.getSimpleName(), e.getMessage());
			}

		}

		// Runs on the first launch that lacks the flag, and never again once the flag is stored.
		if (!pref.contains("UPGRADE_TO_IAP_CLEAR_CACHE")) {
			getContentResolver().insert(IASInstallProvider.CONTENT_URI_CLEAR_CACHE(this), new ContentValues());

			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("UPGRADE_TO_IAP_CLEAR_CACHE", true);
			edit.commit();
		}

		// Attaches the identifier to every crash report sent by ACRA.
		ACRA.getErrorReporter().putCustomData("GUID", GUID);
	}

	public String getGUID() {
		return GUID;
	}

	/**
	 * Returns a random 256-bit AES key; here its encoded bytes only serve as the source of the
	 * identifier.
	 */
	public static SecretKey generateKey() throws NoSuchAlgorithmException {
		// Generate a 256-bit key
		final int outputKeyLength = 256;
		SecureRandom secureRandom = new SecureRandom();
		// Do *not* seed secureRandom! Automatically seeded from system entropy.
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(outputKeyLength, secureRandom);
		return keyGenerator.generateKey();
	}

	public static String getGUID(Application application) {
		// The running Application must be an ApplicationProxy whose target is this class, or the
		// casts throw ClassCastException.
		DevAppsDirectApplication dad = (DevAppsDirectApplication) ((ApplicationProxy) application).getTarget();

		// Logs the creation or upgrade event on the first call only, with the version code, device
		// model and OS release; later calls just return the identifier.
		if (dad.guidCreated) {
			dad.guidCreated = false;
			try {
				PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);

				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("VersionCode", Integer.toString(packageInfo.versionCode));
				parameters.put("DevModel", android.os.Build.MODEL);
				parameters.put("DevAndVer", android.os.Build.VERSION.RELEASE);
				parameters.put("GUID", dad.GUID);

				FlurryAgent.logEvent("GUID Generation", parameters);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(DevAppsDirectApplication.class.getSimpleName(), e.getMessage());
			}
		}
		else if (dad.dadUpdated) {
			dad.dadUpdated = false;
			try {
				PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);

				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("VersionCode", Integer.toString(packageInfo.versionCode));
				parameters.put("DevModel", android.os.Build.MODEL);
				parameters.put("DevAndVer", android.os.Build.VERSION.RELEASE);
				parameters.put("GUID", dad.GUID);

				FlurryAgent.logEvent("DevAppsDirect Upgraded", parameters);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(DevAppsDirectApplication.class.getSimpleName(), e.getMessage());
			}
		}

		return dad.GUID;
	}
}
