/*
 * Shows a dialog-style screen that asks the bound download service to fetch and launch a demo app,
 * then shows its progress or an error with a retry button. onCreate reads the app details either
 * from a link's query string or from Intent extras. It stores them in static fields that the
 * static message handler also reads. onStart binds the service; once connected, the activity asks
 * which package the service is downloading and, if allowed, sends the download request. Service
 * replies arrive through IncomingHandler, which acts only between onResume and onPause, while the
 * downloading flag decides whether the next request starts a download or stops one.
 */
package com.norvanor.devappsdirect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.norvanor.devappsdirect.lib.R;
import com.norvanor.devappsdirect.service.DownloadAndRunIAPService;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DemoRunActivity extends Activity {
	ProgressBar progressBar;
	Messenger mMessenger;
	Messenger mService = null;
	boolean mBound;
	/**
	 * Static so that the static IncomingHandler can read them directly when it builds a
	 * replacement download request.
	 */
	static String appName, fileName, packageName, startActivity;
	static int fileSize;

	/**
	 * True only when the parsed input was accepted and no newer version of this app is required;
	 * it gates the automatic request in onServiceConnected.
	 */
	private boolean downloadAndRun = false;
	/**
	 * Refreshed in onResume from default preferences.
	 */
	private boolean appDownloaded = false;
	
	/**
	 * The activity's own belief that the service is downloading this app. Requests and
	 * DOWNLOAD_IN_PROGRESS replies set it; stops, errors and a recorded finished download clear
	 * it.
	 */
	boolean downloading = false;
	/**
	 * Set when the input asks for a higher version code than this app has; it turns the retry
	 * button into a link to the market page instead of a new download.
	 */
	private boolean installNewVersion = false;

	private TextView errorTextView;
	private LinearLayout progressLayout;
	private Button tryAgainButton;
	/**
	 * True only between onResume and onPause; while false, IncomingHandler drops every message, so
	 * replies that arrive in the background are lost rather than queued.
	 */
	private boolean handleMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be chosen before super.onCreate and setContentView, or the dark dialog
		// theme would not apply to the inflated layout.
		if(!MainTabActivity.isLightTheme(this))
			setTheme(R.style.ias_dad_Theme_Dialog_Dark);
		super.onCreate(savedInstanceState);

		// Created before any request is sent, because every message to the service carries it as
		// replyTo.
		mMessenger = new Messenger(new IncomingHandler(this));

		if(!MainTabActivity.isLightTheme(this))
			setContentView(R.layout.ias_dad_demorun_dark);
		else
			setContentView(R.layout.ias_dad_demorun);

		// No other result is ever set here, so callers always see RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		setTitle(R.string.ias_dad_demorun_title);

		progressBar = (ProgressBar) findViewById(R.id.downloadProgress);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		errorTextView = (TextView) findViewById(R.id.errors);
		tryAgainButton = (Button) findViewById(R.id.button_tryagain);

		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stop is sent only while connected; the activity finishes in either case.
				if (mService != null) {
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("AppPkg", packageName);
					parameters.put("GUID", DevAppsDirectApplication.getGUID(getApplication()));

					FlurryAgent.logEvent("User requested stop download", parameters);

					Message msg = Message.obtain(null, DownloadAndRunIAPService.STOP_DOWNLOAD);
					msg.replyTo = mMessenger;

					try {
						mService.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					downloading = false;
				}

				finish();
			}
		});
		
		tryAgainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTitle(R.string.ias_dad_demorun_title);
				progressLayout.setVisibility(View.VISIBLE);
				errorTextView.setVisibility(View.GONE);
				tryAgainButton.setVisibility(View.GONE);

				// After a version error, retrying opens this app's market details page instead of
				// downloading, since the demo needs a newer version code.
				if (installNewVersion) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=com.norvanor.devappsdirect"));
					startActivity(marketIntent);
				}
				else
					sendDownloadAndInstallRequest();
			}
		});

		//Either the Intent data will be not null when clicking a link
		//or it will be null with sent information from the entry activity
		if (getIntent().getData() != null) {
			// A link is accepted only if splitting on '&' gives exactly seven pieces and every key
			// in EntryActivity.URL_PARAMETER_KEYS has a value; otherwise the invalid URL error is
			// shown and nothing is downloaded.
			downloadAndRun = true;

			Uri data = getIntent().getData();

			String link = data.toString();

			String[] linkTokens = link.split("&");

			boolean parseSkipped = false;

			if (linkTokens.length == 7) {

				Uri linkUri = Uri.parse(link);

				for (int i = 0; i < EntryActivity.URL_PARAMETER_KEYS.length; i++)
					if (linkUri.getQueryParameter(EntryActivity.URL_PARAMETER_KEYS[i]) == null)
						parseSkipped = true;

				if (!parseSkipped) {
					appName = linkUri.getQueryParameter("an"); //App Name
					String temp = linkUri.getQueryParameter("fs"); //File Size
					try {
						// A missing or non-numeric size becomes 0 instead of failing, because
						// parseInt of null also throws NumberFormatException.
						fileSize = Integer.parseInt(temp);
					} catch (NumberFormatException e) {
						fileSize = 0;
					}
					fileName = linkUri.getQueryParameter("fn"); //File Name
					if (fileName != null)
						fileName = fileName.replace(".apk", ".iap");
					packageName = linkUri.getQueryParameter("pn"); //Package Name
					startActivity = linkUri.getQueryParameter("sa"); //Start Activity

					try {
						// If vc is larger than this app's versionCode, for example 12 against 10,
						// no download starts and the newer-version message is shown. A missing or
						// non-numeric vc skips the check.
						PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						int targetVC = Integer.parseInt(linkUri.getQueryParameter("vc"));
						if (targetVC > packageInfo.versionCode) {
							downloadAndRun = false;
							installNewVersion = true;
							displayErrorDialog(getResources().getString(R.string.ias_dad_newer_version_dad));
						}
					} catch (PackageManager.NameNotFoundException e) {

					} catch (NumberFormatException e) {

					}
				}
			}
			else
				parseSkipped = true;

			if (parseSkipped) {
				downloadAndRun = false;
				displayErrorDialog("Invalid URL specified.");
			}

		} else {
			// Without link data, the details come from extras set by the launching screen, with
			// the same size, file-name and version rules as the link path.
			downloadAndRun = true;

			Bundle parameters = getIntent().getExtras();
			appName = parameters.getString(DownloadAndRunIAPService.EXTRAS_APPNAME);
			String temp = parameters.getString(DownloadAndRunIAPService.EXTRAS_APPSIZE);
			try {
				fileSize = Integer.parseInt(temp);
			} catch (NumberFormatException e) {
				fileSize = 0;
			}
			fileName = parameters.getString(DownloadAndRunIAPService.EXTRAS_FILENAME);
			if (fileName != null)
				fileName = fileName.replace(".apk", ".iap");
			packageName = parameters.getString(DownloadAndRunIAPService.EXTRAS_PACKAGENAME);
			startActivity = parameters.getString(DownloadAndRunIAPService.EXTRAS_START_ACTIVITY);

			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				int targetVC = Integer.valueOf(parameters.getString(DownloadAndRunIAPService.EXTRAS_TARGET_VERSION_CODE));
				if (targetVC > packageInfo.versionCode) {
					downloadAndRun = false;
					installNewVersion = true;
					displayErrorDialog(getResources().getString(R.string.ias_dad_newer_version_dad));
				}
			} catch (PackageManager.NameNotFoundException e) {

			} catch (NumberFormatException e) {

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.setReportLocation(false);
		// Each onStart and onStop pair opens and closes one analytics session, and the screen's
		// event below is logged as timed.
		FlurryAgent.onStartSession(this, FlurryKeyFactory.getInstance(this).getFlurryKey());

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("AppPkg", packageName);
		parameters.put("GUID", DevAppsDirectApplication.getGUID(getApplication()));

		FlurryAgent.logEvent("DemoRunActivity timed", parameters, true);

		Intent intent = new Intent(this, DownloadAndRunIAPService.class);
		// Binding completes asynchronously; the rest of the setup runs in
		// mConnection.onServiceConnected.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();


		// Unbind from the service
		if (mBound) {
			// Guarded by mBound because unbinding a connection that is not bound throws
			// IllegalArgumentException.
			unbindService(mConnection);
			mBound = false;
		}

		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		handleMessages = true;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The key is appName plus the service's suffix. When it is present, downloading is
		// cleared, so the next request starts a fresh download instead of sending a stop.
		if (settings.contains(appName + DownloadAndRunIAPService.APP_DOWNLOADED_SUFIX))
			appDownloaded = true;
		else
			appDownloaded = false;

		if (appDownloaded)
			downloading = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		handleMessages = false;
	}

	@Override
	public void onBackPressed() {
		// Stops the service download just like the cancel button does, but logs no analytics
		// event.
		if (mService != null) {
			Message msg = Message.obtain(null, DownloadAndRunIAPService.STOP_DOWNLOAD);
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			downloading = false;
		}

		super.onBackPressed();
	}

	/** Connection to the download service. */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service.  We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation of that from the raw IBinder object.
			mService = new Messenger(service);
			mBound = true;

			// ask which package the service is downloading
			Message msg = Message.obtain(null, DownloadAndRunIAPService.DOWNLOAD_INQUERY);
			// The service's answer arrives in IncomingHandler as one of the download status
			// messages for this package.
			msg.replyTo = mMessenger;
			msg.obj = packageName;

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// The request is skipped while downloading is true. On a rebind after onStop,
			// sendDownloadAndInstallRequest would otherwise stop the running download.
			if (downloadAndRun && !downloading) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("AppPkg", packageName);
				parameters.put("GUID", DevAppsDirectApplication.getGUID(getApplication()));

				FlurryAgent.logEvent("Launching Demo from link", parameters);

				sendDownloadAndInstallRequest();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			mBound = false;
		}
	};

	/**
	 * Handles service replies on the main looper it was created on. It holds the activity only
	 * weakly, so pending messages do not keep a finished activity alive.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<DemoRunActivity> activity; 

		public IncomingHandler(DemoRunActivity activity) {
			this.activity = new WeakReference<DemoRunActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final DemoRunActivity activity = this.activity.get();
			
			if(activity != null && activity.handleMessages) {
				switch (msg.what) {
				case DownloadAndRunIAPService.DOWNLOAD_AND_INSTALL_ERROR:
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.downloading = false;
							// The error text is whatever object the service put in msg.obj.
							activity.displayErrorDialog(msg.obj.toString());
						}
					});
					break;
				case DownloadAndRunIAPService.PROGRESS_UPDATE:
					// Progress for any other package is ignored; arg1 is the value passed to the
					// progress bar.
					if (packageName.equals(msg.obj))
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.progressBar.setProgress(msg.arg1);
							}
						});
					break;
				// If the service is busy with this package, the activity only records that. If it
				// is busy with another package, the activity stops that download and requests this
				// one.
				case DownloadAndRunIAPService.DOWNLOAD_IN_PROGRESS:
					if (packageName.equals(msg.obj))
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.downloading = true;
							}
						});
					else
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The stop is sent before the new request, so the service receives
								// the two in that order on the same messenger.
								Message msg = Message.obtain(null, DownloadAndRunIAPService.STOP_DOWNLOAD);
								msg.replyTo = activity.mMessenger;
								
								try {
									activity.mService.send(msg);
								} catch (RemoteException e) {
									e.printStackTrace();
								}

								activity.downloading = false;
								
								msg = Message.obtain(null, DownloadAndRunIAPService.DOWNLOAD_AND_INSTALL, new DownloadAndRunIAPService.AppInfo(fileName, fileSize, packageName, appName, startActivity));
								msg.replyTo = activity.mMessenger;
								
								try {
									activity.mService.send(msg);
								} catch (RemoteException e) {
									e.printStackTrace();
								}

								activity.downloading = true;
							}
						});
					break;
				case DownloadAndRunIAPService.NO_DOWNLOAD_IN_PROGRESS:
					// Do nothing right now
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Chooses the title and button text according to installNewVersion, then swaps the progress
	 * views for the error text and the retry button.
	 */
	public void displayErrorDialog(String error) {
		if (installNewVersion) {
			tryAgainButton.setText(R.string.ias_dad_demorun_DOWNLOAD_NEW_VERSION);
			setTitle(R.string.ias_dad_demorun_title_new_ver);
		}
		else {
			tryAgainButton.setText(R.string.ias_dad_demorun_TRY_AGAIN);
			setTitle(R.string.ias_dad_demorun_title_failed);
		}
		
		progressLayout.setVisibility(View.GONE);
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(error);
		tryAgainButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts as a toggle and does nothing when the service is unbound: while downloading it sends
	 * STOP_DOWNLOAD, otherwise it starts the service with the app details and the reply messenger.
	 */
	public void sendDownloadAndInstallRequest() {
		if (mBound) {
			if (downloading) {
				Message msg = Message.obtain(null, DownloadAndRunIAPService.STOP_DOWNLOAD);
				msg.replyTo = mMessenger;

				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				downloading = false;
			} else {				
				// Start the service with the details of the app to download
				Intent i = new Intent(this, DownloadAndRunIAPService.class);
				i.putExtra(DownloadAndRunIAPService.EXTRAS_REPLY_TO_MESSENGER, mMessenger);
				i.putExtra(DownloadAndRunIAPService.EXTRAS_APPNAME, appName);
				i.putExtra(DownloadAndRunIAPService.EXTRAS_APPSIZE, fileSize);
				i.putExtra(DownloadAndRunIAPService.EXTRAS_FILENAME, fileName);
				i.putExtra(DownloadAndRunIAPService.EXTRAS_PACKAGENAME, packageName);
				i.putExtra(DownloadAndRunIAPService.EXTRAS_START_ACTIVITY, startActivity);

				// startService keeps the service running after this activity unbinds in onStop, so
				// the download can continue in the background.
				startService(i);

				downloading = true;
			}
		}
	}
}
