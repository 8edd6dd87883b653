/*
 * Downloads a packaged app file from the CDN URL set in the manifest meta-data, hands it to
 * ProxyEnvironment for parsing and mapping, and then launches it. Clients talk to the service
 * through a Messenger: IncomingHandler gets DOWNLOAD_AND_INSTALL, STOP_DOWNLOAD and
 * DOWNLOAD_INQUERY messages and runs downloadAndInstall on an AsyncTask. The download state flag
 * and the reply-to Messenger are shared between the handler thread and the background thread, so
 * both go through synchronized accessors. Progress, completion and errors go back to the current
 * reply-to Messenger, and the service stops itself after each attempt.
 */
package com.norvanor.devappsdirect.service;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.norvanor.ProxyEnvironment;
import com.norvanor.devappsdirect.DevAppsDirectApplication;
import com.norvanor.install.IASInstallProvider;
import com.norvanor.install.mapping.MappingFailureReasons;
import com.norvanor.install.mapping.apk.IAPTargetMapping;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLHandshakeException;

import org.acra.ACRA;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/*
 * Service that downloads an IAP file from the CDN, installs it and launches it.
 */
public class DownloadAndRunIAPService extends Service {
  private static final String DEVAPPSDIRECT_CDN_URL = "DevAppsDirectCDN";
  private static final String TAG = "DownloadAndRunAPKService";
  public static final String APK_DIR = "APKS";
  public static final String NEW_APK_PREFIX = "newapk";
  /**
   * Each read pulls up to 51,200 bytes, and each chunk read sends one PROGRESS_UPDATE.
   */
  private static final int BUFSIZE = 5 * 10 * 1024; // 50k

  // Extras
  public static final String EXTRAS_REPLY_TO_MESSENGER = "Messenger";
  public static final String APK_TO_DOWNLOAD_AND_RUN = "APK_TO_DOWNLOAD_AND_RUN";
  public static final String APK_TO_DOWNLOAD_SIZE = "APK_TO_DOWNLOAD_SIZE";
  /**
   * Appended to the app name to form the SharedPreferences key that runPrevue sets, e.g. "Chess"
   * gives "ChessIsDownloaded".
   */
  public static final String APP_DOWNLOADED_SUFIX = "IsDownloaded";
  public static final String EXTRAS_APPSIZE = "AppSize";
  public static final String EXTRAS_PACKAGENAME = "PackageName";
  public static final String EXTRAS_APPNAME = "AppName";
  public static final String EXTRAS_TARGET_VERSION_CODE = "TargetVC";
  public static final String EXTRAS_START_ACTIVITY = "StartActivity";
  public static final String EXTRAS_FILENAME = "FileName";
  /**
   * Created in onCreate; the service lifecycle calls onCreate before onBind or onStartCommand, so
   * both can use it.
   */
  Messenger mMessenger;

  // Status Messages
  public static final int DOWNLOAD_AND_INSTALL = 1;
  /**
   * DOWNLOAD_AND_INSTALL (obj is an AppInfo), STOP_DOWNLOAD and DOWNLOAD_INQUERY (obj is a package
   * name) are handled by IncomingHandler; the other codes are only sent back to clients.
   */
  public static final int DOWNLOAD_AND_INSTALL_ERROR = 2;
  public static final int PROGRESS_UPDATE = 3;
  public static final int STOP_DOWNLOAD = 4;
  public static final int DOWNLOAD_INQUERY = 5;
  public static final int DOWNLOAD_IN_PROGRESS = 6;
  public static final int NO_DOWNLOAD_IN_PROGRESS = 7;
  public static final int DOWNLOAD_AND_INSTALL_COMPLETE = 8;

  enum DownloadState {
    STOPPED, DOWNLOADING
  }

  /**
   * Read by the background download loop and written by the handler thread, which is why both
   * accessors are synchronized.
   */
  private DownloadState downloadState = DownloadState.STOPPED;

  final synchronized void setDownloadState(DownloadState downloadState) {
    this.downloadState = downloadState;
  }

  private synchronized DownloadState getDownloadState() {
    return downloadState;
  }

  /* Results of download and install attempt */
  public enum DownloadAndInstallResult {
    /**
     * The value strings are what clients receive as the obj of DOWNLOAD_AND_INSTALL_ERROR and what
     * is logged to Flurry as "Error".
     */
    SUCCESS("SUCCESS"), USER_REQUESTED_STOP("STOP"), NO_NETWORK_DETECTED(
        "Unable to detect a network. May be in airplane mode."), NETWORK_NOT_CONNECTED(
        "Not currently connected to a network."), INSUFFICIENT_DISK_SPACE(
        "Insufficient disk space."), UNKNOWN_HOST(
        "Hostname lookup failed."), FILE_NOT_FOUND("File not found."), UNKNOWN_ERROR(
        "Unknown Error."), CERTIFICATE_VERIFICATON_ERROR(
        "Certificate Verification failed."), FILE_PARSE_ERROR(
        "Downloaded application was not created correctly."), TARGET_NOT_COMPATIBLE(
        "The downloaded application is not compatible with the host application."), TARGET_MIN_SDK_NOT_COMPATIBLE(
        "This device does not meet the minimum requirements for the downloaded application. The downloaded application requires a newer version of Android."), UNABLE_TO_SAVE_CONFIG(
        "Failed to save downloaded application. You may be out of or very low on disk space."), OUT_OF_CACHE_SPACE(
        "The cache size has been exceeded. The cache was force cleaned to make room. Please try again."), FILE_LARGER_THAN_CACHE(
        "The downloaded application is larger than the allowed cache size. Please increase the cache size in settings.");

    private final String value;

    private DownloadAndInstallResult(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Describes one download. fileSize is compared with bytes and is used as the denominator of the
   * progress percentage, and startActivity is the class name that runPrevue launches.
   */
  public static class AppInfo {
    public String fileName;
    public int fileSize;
    public String packageName;
    public String appName;
    public String startActivity;

    public AppInfo() {
    };

    public AppInfo(String fileName, int fileSize, String packageName, String appName, String startActivity) {
      this.fileName = fileName;
      this.fileSize = fileSize;
      this.packageName = packageName;
      this.appName = appName;
      this.startActivity = startActivity;
    }
  }

  /**
   * Bound clients share the same handler that onStartCommand posts to, so both entry points end in
   * the same message handling.
   */
  @Override
  public IBinder onBind(Intent intent) {
    Log.i(getClass().getSimpleName(), "Binding with: " + intent);

    return mMessenger.getBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    // The reply-to Messenger arrives as an intent extra, so a started (not bound) client can still
    // receive progress and results.
    final Messenger replyTo = (Messenger) intent.getExtras().get(EXTRAS_REPLY_TO_MESSENGER);

    AppInfo appToDownload = new AppInfo();
    appToDownload.appName = intent.getExtras().getString(EXTRAS_APPNAME);
    appToDownload.fileSize = intent.getExtras().getInt(EXTRAS_APPSIZE);
    appToDownload.fileName = intent.getExtras().getString(EXTRAS_FILENAME);
    appToDownload.packageName = intent.getExtras().getString(EXTRAS_PACKAGENAME);
    appToDownload.startActivity = intent.getExtras().getString(EXTRAS_START_ACTIVITY);

    // Posting to the service's own Messenger sends a start request through IncomingHandler, so a
    // request made while a download is running is dropped there just as a bound client's would be.
    try {
      Message msg = Message.obtain(null, DOWNLOAD_AND_INSTALL, appToDownload);
      msg.replyTo = replyTo;
      mMessenger.send(msg);
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    // If the process is killed, the system does not restart the service with a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    mMessenger = new Messenger(new IncomingHandler(this));
  }

  /** The application meta-data value of that name in the manifest, or null. */
  static String getApplicationMetaData(Context context, String name) {
    // A missing own package is treated as impossible and turned into an unchecked
    // IllegalStateException.
    ApplicationInfo applicationInfo = null;

    try {
      applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Unable to retireve METADATA for current package: "
          + context.getPackageName());
    }

    return applicationInfo.metaData.getString(name);
  }

  public static String getAppPrevueCDNUrl(Context context) {
    String cdnURL = getApplicationMetaData(context, DEVAPPSDIRECT_CDN_URL);

    if (cdnURL == null)
      throw new IllegalArgumentException("No AppPrevueURL specified in the AndroidManifest.xml");

    // The file name is appended right after this base, so the slash is added when missing, e.g. a
    // base ending in "apps" becomes "apps/" and the request goes to "apps/" plus the file name.
    if (!cdnURL.endsWith("/")) {
      cdnURL += "/";
    }

    return cdnURL;
  }

  /* Downloads file described by appInfo */
  protected DownloadAndInstallResult downloadAndInstall(AppInfo appInfo, IncomingHandler handler) {
    // Returns SUCCESS without any network use when a mapped resource file is already on disk.
    // Otherwise it checks the network, free disk space and cache size, then streams the file into
    // a temporary folder and has ProxyEnvironment parse it. Each failure ends in its own result
    // value, and the temporary file is always removed in the finally block.
    DownloadAndInstallResult result = DownloadAndInstallResult.SUCCESS;

    if (isAlreadyDownloaded(appInfo.packageName)) {
      result = DownloadAndInstallResult.SUCCESS;
    } else {
      Log.i(TAG, "Attempting to download file: " + appInfo.fileName + " with packagename: "
          + appInfo.packageName);

      // A null active network gives NO_NETWORK_DETECTED. A network that is neither connected nor
      // connecting gives NETWORK_NOT_CONNECTED.
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();

      // No network
      if (ni == null) {
        Log.e(TAG, "No Network Detected");
        result = DownloadAndInstallResult.NO_NETWORK_DETECTED;
        return result;
      } else if (!ni.isConnectedOrConnecting()) {
        Log.e(TAG, "Network not in connected/connecting state.");
        result = DownloadAndInstallResult.NETWORK_NOT_CONNECTED;
        return result;
      }

      // Not enough disk space. Needs 2X file size
      StatFs stat = new StatFs(getFilesDir().getPath());
      BigInteger availableBlocks = BigInteger.valueOf(stat.getAvailableBlocks());
      BigInteger blockSize = BigInteger.valueOf(stat.getBlockSize());
      BigInteger expectedFreeBytes = BigInteger.valueOf(appInfo.fileSize * 2);

      // Example: 1,000 available blocks of 4,096 bytes is 4,096,000 bytes, and a 1,500,000-byte
      // file needs 3,000,000, so freeBytes is 1,096,000 and the download goes on. A result of
      // exactly zero also fails.
      availableBlocks = availableBlocks.multiply(blockSize);
      BigInteger freeBytes = availableBlocks.subtract(expectedFreeBytes);

      if (freeBytes.compareTo(BigInteger.ZERO) <= 0) {
        Log.e(TAG, "Not enough disk space to download APKS");
        result = DownloadAndInstallResult.INSUFFICIENT_DISK_SPACE;
        return result;
      }

      // The cache limit is in megabytes. A 20 MB setting allows files up to 20,971,520 bytes, and
      // a larger declared fileSize is refused before any request is made.
      final int cacheSizeInMB = IASInstallProvider.getCacheSizeInMB(this);

      // File larger than cache size
      if (appInfo.fileSize > cacheSizeInMB * 1024 * 1024) {
        result = DownloadAndInstallResult.FILE_LARGER_THAN_CACHE;
        return result;
      }

      // fileName is a path relative to the CDN base URL from the manifest.
      HttpGet get = new HttpGet(getAppPrevueCDNUrl(this) + appInfo.fileName);

      try {
        DefaultHttpClient httpclient = new DefaultHttpClient();

        // Installed on this client only, so retries apply to this one GET.
        HttpRequestRetryHandler myRetryHandler = new MyRequestRetryHandler();

        httpclient.setHttpRequestRetryHandler(myRetryHandler);

        HttpResponse response = httpclient.execute(get);
        StatusLine status = response.getStatusLine();

        // 404 maps to FILE_NOT_FOUND. Any other status of 300 or more, such as 503 or a redirect
        // left unfollowed, maps to UNKNOWN_ERROR.
        if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
          Log.e(TAG, "Received File Not Found error for file: " + appInfo.fileName);
          result = DownloadAndInstallResult.FILE_NOT_FOUND;
          return result;
        } else if (status.getStatusCode() >= 300) {
          Log.e(TAG, "Received error http status code: " + status.getStatusCode() + ": "
              + status.getReasonPhrase() + " for file: " + appInfo.fileName);
          result = DownloadAndInstallResult.UNKNOWN_ERROR;
          return result;
        }

        HttpEntity entityResponse = response.getEntity();

        if (entityResponse != null) {
          FileOutputStream fos = null;
          InputStream instream = null;
          File fileToWrite = null;

          try {
            // Each download writes into its own new folder under the cache dir, which the finally
            // block removes.
            fileToWrite = createRandomAPKFile(this);
            fos = new FileOutputStream(fileToWrite);
            instream = entityResponse.getContent();
            byte[] tmp = new byte[BUFSIZE];
            int totalBytesRead = 0;

            while (true) {
              int bytesRead = instream.read(tmp);

              if (bytesRead == -1) {
                break;
              }

              // Checked after each read and before the write, so a STOP_DOWNLOAD from the handler
              // thread ends the loop within one chunk and drops the partial file.
              if (getDownloadState() == DownloadState.STOPPED) {
                Log.i(TAG, "User requested download to stop.");
                fileToWrite.delete();
                result = DownloadAndInstallResult.USER_REQUESTED_STOP;
                return result;
              }

              fos.write(tmp, 0, bytesRead);
              totalBytesRead += bytesRead;
              float totalBytesFloat = (float) totalBytesRead;
              try {
                // Example: 51,200 bytes read of a declared 204,800 gives 25, sent in arg1 with the
                // package name as obj. Send failures are only logged, so a vanished client does
                // not break the download.
                float percent = (totalBytesFloat / (float) appInfo.fileSize * 100f);
                Message toSend = Message.obtain(null, PROGRESS_UPDATE, appInfo.packageName);
                toSend.arg1 = (int) percent;
                // Reads the reply-to on each chunk, so a client that takes over through
                // DOWNLOAD_INQUERY gets the rest of the progress.
                handler.getReplyTo().send(toSend);
              } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
              }
            }

            // Catches a stop that arrived while the last read was returning end of stream.
            if (getDownloadState() == DownloadState.STOPPED) {
              Log.i(TAG, "User requested download to stop.");
              fileToWrite.delete();
              result = DownloadAndInstallResult.USER_REQUESTED_STOP;
              return result;
            }

            Log.i(TAG, "Download complete.");
            long filesize = fileToWrite.length();

            // Parsing happens only after the whole file is written and both sizes are checked.
            // Every mapping failure reason becomes one DownloadAndInstallResult, and an
            // unrecognised one becomes UNKNOWN_ERROR.
            IAPTargetMapping parsedInfo = ProxyEnvironment.parseIAP(this, fileToWrite);

            if (parsedInfo.isMappingFailed()) {
              if (parsedInfo.getFailureReason() == MappingFailureReasons.CERTIFICATE_VALIDATION_FAILED) {
                result = DownloadAndInstallResult.CERTIFICATE_VERIFICATON_ERROR;
                return result;
              } else if (parsedInfo.getFailureReason() == MappingFailureReasons.DESERIALIZATION_ERROR) {
                result = DownloadAndInstallResult.UNKNOWN_ERROR;
                return result;
              } else if (parsedInfo.getFailureReason() == MappingFailureReasons.FILE_MISSING) {
                result = DownloadAndInstallResult.FILE_NOT_FOUND;
                return result;
              } else if (parsedInfo.getFailureReason() == MappingFailureReasons.MANIFEST_PARSE_FAILED) {
                result = DownloadAndInstallResult.FILE_PARSE_ERROR;
                return result;
              } else if (parsedInfo.getFailureReason() == MappingFailureReasons.OUT_OF_DISK_SPACE) {
                result = DownloadAndInstallResult.INSUFFICIENT_DISK_SPACE;
                return result;
              } else if (parsedInfo.getFailureReason() == MappingFailureReasons.TARGET_INCOMPATIBLE_WITH_SHELL) {
                result = DownloadAndInstallResult.TARGET_NOT_COMPATIBLE;
                return result;
              } else if (parsedInfo.getFailureReason() == MappingFailureReasons.TARGET_MIN_SDK_INCOMPATIBLE_WITH_SHELL) {
                result = DownloadAndInstallResult.TARGET_MIN_SDK_NOT_COMPATIBLE;
                return result;
              } else if (parsedInfo.getFailureReason() == MappingFailureReasons.OUT_OF_CACHE_SPACE) {
                if (filesize > cacheSizeInMB * 1024 * 1024) {
                  // Certainly shouldn't happen since we've already checked it.
                  result = DownloadAndInstallResult.FILE_LARGER_THAN_CACHE;
                } else {
                  // Force clear the cache
                  ContentValues cv = new ContentValues();
                  // Inserts an empty row at the provider's clear-cache URI and returns
                  // OUT_OF_CACHE_SPACE so the user can retry once space has been made.
                  getContentResolver().insert(IASInstallProvider.CONTENT_URI_CLEAR_CACHE(this), cv);
                  result = DownloadAndInstallResult.OUT_OF_CACHE_SPACE;
                }
                return result;
              } else {
                result = DownloadAndInstallResult.UNKNOWN_ERROR;
                return result;
              }
            } else {
              // A package name that differs from the requested one is only logged and attached to
              // ACRA custom data; the method still goes on to look up the requested package.
              if (!appInfo.packageName.equals(parsedInfo.getTargetPackageName())) {
                String errorString = "Unexpected packagename for downloaded file. Expected: "
                    + appInfo.packageName + " but was: " + parsedInfo.getTargetPackageName();
                Log.e(TAG, errorString);
                ACRA.getErrorReporter().putCustomData("Unexpected package name", errorString);
              }

              // A successful parse has to leave a mapping for the requested package name. Without
              // one, disk figures are reported silently through ACRA and UNABLE_TO_SAVE_CONFIG is
              // returned.
              IAPTargetMapping config = IAPTargetMapping.getTargetMapping(this, appInfo.packageName);

              if (config == null) {
                BigInteger totalBlocks = BigInteger.valueOf(stat.getBlockCount());
                BigInteger bytesPerBlock = BigInteger.valueOf(stat.getBlockSize());

                totalBlocks = totalBlocks.multiply(bytesPerBlock);

                // The "available" figure is freeBytes from before the download, so twice the
                // declared file size has already been subtracted from it.
                String diskSpaceInfo = "Total: " + totalBlocks.toString() + " available: " + freeBytes.toString();

                ACRA.getErrorReporter().putCustomData("DiskSpace Info", diskSpaceInfo);
                ACRA.getErrorReporter().handleSilentException(null);
                result = DownloadAndInstallResult.UNABLE_TO_SAVE_CONFIG;
                return result;
              }
            }
          } finally {
            // Close failures are ignored so that cleanup of the other stream and the temp file
            // still runs.
            if (fos != null) {
              try {
                fos.close();
              } catch (IOException e) {
                /* Ignored */
              }
            }

            if (instream != null) {
              try {
                instream.close();
              } catch (IOException e) {
                /* Ignored */
              }
            }

            // Installed targets were moved into the cache; what is left here goes.
            if (fileToWrite != null) {
              // Removing the parent folder works only once it is empty, which holds after the
              // single temp file has been deleted.
              fileToWrite.delete();
              fileToWrite.getParentFile().delete();
            }
          }
        }
      } catch (UnknownHostException ex) {
        // Caught before IOException, its superclass, so host lookup failures get their own result.
        // Every other I/O failure, SSL handshake errors included, becomes UNKNOWN_ERROR.
        result = DownloadAndInstallResult.UNKNOWN_HOST;
      } catch (ClientProtocolException ex) {
        Log.e(getClass().getSimpleName(), "Download failed. " + ex.getMessage(), ex);
        result = DownloadAndInstallResult.UNKNOWN_ERROR;
      } catch (IOException ex) {
        Log.e(getClass().getSimpleName(), "Download failed. " + ex.getMessage(), ex);
        result = DownloadAndInstallResult.UNKNOWN_ERROR;
      }
    }

    return result;
  }

  /* Returns true if the app has already been downloaded */
  private boolean isAlreadyDownloaded(String packageName) {
    // True only when a mapping exists, it lists target files, and its resource file exists on
    // disk. A mapping whose file was deleted leads to a new download.
    IAPTargetMapping config = IAPTargetMapping.getTargetMapping(this, packageName);

    if (config == null || config.getTargetFileNames() == null) {
      return false;
    } else {
      File resourceFile = new File(config.getTargetFileNames().getResourceFile());

      if (resourceFile.exists()) {
        return true;
      } else {
        return false;
      }
    }
  }

  /* Returns a temporary apk file for download. */
  public static File createRandomAPKFile(final Context context) {
    File apkDir = context.getCacheDir();
    // Seeded with the current time. The loop draws new random names until it finds a folder that
    // does not exist yet, so two downloads never share a folder.
    Random r = new Random(new Date().getTime());
    File newFolder;
    do {
      newFolder = new File(apkDir, NEW_APK_PREFIX + r.nextInt());
    } while (newFolder.exists());

    newFolder.mkdir();
    // Every download file is named temp.iap; only the folder name differs.
    return new File(newFolder, "temp.iap");
  }

  /**
   * Logs the launch to Flurry with the package and GUID and activates the target through
   * ProxyEnvironment. It then marks the app as downloaded in default preferences and starts its
   * startActivity under the host package name.
   */
  public static void runPrevue(Context context, Application application, AppInfo app) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    Intent i = new Intent();

    // Notify Flurry that the demo is launching
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("AppPkg", app.packageName);
    parameters.put("GUID", DevAppsDirectApplication.getGUID(application));
    FlurryAgent.logEvent("Launching Demo", parameters);
    ProxyEnvironment.activateTarget(context, app.packageName);

    SharedPreferences.Editor editor = prefs.edit();
    // commit writes the flag synchronously before the activity is started.
    editor.putBoolean(app.appName + APP_DOWNLOADED_SUFIX, true);
    editor.commit();

    i.setClassName(context.getPackageName(), app.startActivity);
    ProxyEnvironment.configureIntentWithTargetComponentName(context, i);
    // Needed because the context passed in here is the service, which has no task of its own.
    // MULTIPLE_TASK allows a new task even if one already exists.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

    context.startActivity(i);
  }

  /**
   * Called by HttpClient after an IOException. Retries are capped at four, SSL handshake failures
   * are never retried, and dropped connections and requests without a body are retried.
   */
  private static final class MyRequestRetryHandler implements HttpRequestRetryHandler {

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
      // executionCount counts attempts made so far, so the fifth failure ends the retries.
      if (executionCount >= 5) {
        // Do not retry if over max retry count,
        return false;
      }

      if (exception instanceof NoHttpResponseException) {
        // Retry if the server dropped connection on us
        return true;
      }

      if (exception instanceof SSLHandshakeException) {
        // Do not retry on SSL handshake exception
        return false;
      }

      HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);

      // Requests without an enclosed entity, such as the HttpGet used here, are treated as
      // idempotent, so every IOException other than an SSL handshake failure is retried until the
      // cap.
      boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

      if (idempotent) {
        // Retry if the request is considered idempotent
        return true;
      }

      return false;
    }
  }

  /**
   * Runs on the thread that created it in onCreate and serialises client requests. Only one
   * download can run at a time, and appInfo and replyTo record the current one.
   */
  static class IncomingHandler extends Handler {
    /**
     * Holding the service weakly keeps queued messages from keeping a destroyed service alive;
     * messages that arrive after it is collected are ignored.
     */
    private final WeakReference<DownloadAndRunIAPService> service;
    private AppInfo appInfo;
    /**
     * Progress and results go to this Messenger. A DOWNLOAD_INQUERY for the same package can
     * replace it while the download runs.
     */
    private Messenger replyTo;

    public IncomingHandler(DownloadAndRunIAPService service) {
      this.service = new WeakReference<DownloadAndRunIAPService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      final DownloadAndRunIAPService service = this.service.get();

      if (service != null) {
        switch (msg.what) {
          case DOWNLOAD_AND_INSTALL: {
            if (msg.obj == null) {
              throw new IllegalArgumentException("Missing message.obj value.");
            }

            // A start request that arrives while DOWNLOADING is dropped, and its sender gets no
            // reply.
            if (service.getDownloadState() != DownloadState.DOWNLOADING) {
              this.appInfo = (AppInfo) msg.obj;
              setReplyTo(msg.replyTo);

              AsyncTask<AppInfo, Void, DownloadAndInstallResult> downloadAndInstall = new AsyncTask<AppInfo, Void, DownloadAndInstallResult>() {
                private AppInfo appToDownload;

                @Override
                protected DownloadAndInstallResult doInBackground(AppInfo... params) {
                  appToDownload = params[0];

                  // Runs on the AsyncTask worker thread, which is why the loop reads the state
                  // flag and reply-to only through synchronized methods.
                  return service.downloadAndInstall(appToDownload, IncomingHandler.this);
                }

                @Override
                protected void onPostExecute(DownloadAndInstallResult result) {
                  // Reset first, so a DOWNLOAD_INQUERY after completion answers
                  // NO_DOWNLOAD_IN_PROGRESS.
                  service.setDownloadState(DownloadState.STOPPED);

                  switch (result) {
                    // The user asked to stop, so nothing is sent back.
                    case USER_REQUESTED_STOP:
                      break;
                    case SUCCESS:
                      try {
                        Log.i(DownloadAndRunIAPService.class.getSimpleName(), "Sending success message");
                        getReplyTo().send(Message.obtain(null, DOWNLOAD_AND_INSTALL_COMPLETE,
                            appToDownload.packageName));
                        Log.i(DownloadAndRunIAPService.class.getSimpleName(), "Success message sent");
                      } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage(), e);
                      }

                      // The completion message is sent first, then the app is launched from the
                      // main thread.
                      runPrevue(service, service.getApplication(), appToDownload);

                      break;
                    // Every other result is logged to Flurry with its message and sent to the
                    // client as DOWNLOAD_AND_INSTALL_ERROR with that message as obj.
                    default:
                      Map<String, String> parameters = new HashMap<String, String>();
                      parameters.put("AppPkg", appToDownload.packageName);
                      parameters.put("Error", result.getValue());
                      parameters.put("GUID", DevAppsDirectApplication.getGUID(service.getApplication()));
                      FlurryAgent.logEvent("Failed to Download/Launch", parameters);

                      try {
                        getReplyTo().send(Message.obtain(null, DOWNLOAD_AND_INSTALL_ERROR, result.getValue()));
                      } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage(), e);
                      }
                      break;
                  }

                  // service is only started for one download and install process. We only
                  // manage one at a time.
                  service.stopSelf();
                }
              };

              // Set on the handler thread before execute, so a second DOWNLOAD_AND_INSTALL queued
              // behind this one already sees DOWNLOADING.
              service.setDownloadState(DownloadState.DOWNLOADING);
              downloadAndInstall.execute(new AppInfo[] { appInfo });
            }

            break;
          }

          case STOP_DOWNLOAD: {
            // Only sets the flag; the background loop notices it at its next chunk and returns
            // USER_REQUESTED_STOP.
            service.setDownloadState(DownloadState.STOPPED);

            break;
          }

          // DOWNLOAD_INQUERY
          case DOWNLOAD_INQUERY: {
            // A client asking about the package in progress becomes the new reply-to. Every
            // DOWNLOADING answer carries the current package name, even when another package was
            // asked about.
            if (service.getDownloadState() == DownloadState.DOWNLOADING) {
              String packageName = (String) msg.obj;

              if (this.appInfo != null && this.appInfo.packageName.equals(packageName)) {
                setReplyTo(msg.replyTo);
              }

              try {
                msg.replyTo.send(Message.obtain(null, DOWNLOAD_IN_PROGRESS, this.appInfo.packageName));
              } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
              }
            } else {
              try {
                msg.replyTo.send(Message.obtain(null, NO_DOWNLOAD_IN_PROGRESS));
              } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
              }
            }
            break;
          }

          default:
            super.handleMessage(msg);
        }
      }
    }

    /**
     * Synchronized because the worker thread reads this for each progress update while the handler
     * thread may replace it.
     */
    public synchronized Messenger getReplyTo() {
      return replyTo;
    }

    public synchronized void setReplyTo(Messenger replyTo) {
      this.replyTo = replyTo;
    }
  }
}
