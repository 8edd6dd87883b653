/*
 * Presents the Activity API to code hosted inside another activity by forwarding each call either
 * to an ActivityProxyAdapter or straight to the wrapped android Activity. An instance starts with
 * no base context. setActivityProxy must run before anything else: it stores both targets and
 * attaches the wrapped activity as base context, and that step builds the package manager this
 * class hands out. Values tied to identity, such as the component name, package name, code path
 * and URIs, pass through the ProxyEnvironment singleton so that hosted code sees the values mapped
 * for it. Most lifecycle, input and menu callbacks simply forward to the adapter's proxy-prefixed
 * methods, while final setters and getters for dialogs, progress, results and features go to the
 * activity itself.
 */
package com.norvanor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.norvanor.abs.PackageManagerFactory;
import com.norvanor.adapters.ActivityProxyAdapter;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Activity facade that forwards its calls to a proxied {@link Activity} and its {@link ActivityProxyAdapter}.
 */
public class IASActivity extends IASContextWrapper implements android.view.LayoutInflater.Factory, android.view.Window.Callback, android.view.KeyEvent.Callback,
		android.view.View.OnCreateContextMenuListener, android.content.ComponentCallbacks
{
	/** Mode for {@link #setDefaultKeyMode(int)}: Do not allow any default key handling. */
	public static final int DEFAULT_KEYS_DISABLE = 0;

	/**
	 * Mode for {@link #setDefaultKeyMode(int)}: Allow the number keys, '*' and '#' to be used
	 * for dialing.
	 */
	public static final int DEFAULT_KEYS_DIALER = 1;

	/**
	 * Mode for {@link #setDefaultKeyMode(int)}: Execute menu shortcuts in default key handling.
	 */
	public static final int DEFAULT_KEYS_SHORTCUT = 2;

	/**
	 * Mode for {@link #setDefaultKeyMode(int)}: Typed keys start a local search.
	 */
	public static final int DEFAULT_KEYS_SEARCH_LOCAL = 3;

	/**
	 * Mode for {@link #setDefaultKeyMode(int)}: Typed keys start a global search.
	 */
	public static final int DEFAULT_KEYS_SEARCH_GLOBAL = 4;
	
	/**
	 * Result code returned by a child activity through its {@link #setResult}.
	 */
	public static final int RESULT_CANCELED = 0;
	/**
	 * Result code returned by a child activity through its {@link #setResult}.
	 */
	public static final int RESULT_OK       = -1;
	/**
	 * Start of user-defined activity results.
	 */
	public static final int RESULT_FIRST_USER       = 1;

	// Reference to the "real" activity
	private Activity activity;
	// Target activity implementation - most methods are proxied to this
	private ActivityProxyAdapter proxyActivity;
	/**
	 * Built in attachBaseContext and returned as is by getPackageManager, so it stays null until
	 * setActivityProxy has run.
	 */
	private PackageManager proxyPackageManager;
	
	// Most calls are forwarded to the proxy adapter; a few go straight to the wrapped activity
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		proxyActivity.proxyAddContentView(view, params);
	}

	public void closeContextMenu() {
		proxyActivity.proxyCloseContextMenu();
	}

	public void closeOptionsMenu() {
		proxyActivity.proxyCloseOptionsMenu();
	}

	public PendingIntent createPendingResult(int requestCode, Intent data,
			int flags) {
		return proxyActivity.proxyCreatePendingResult(requestCode, data, flags);
	}

	/**
	 * Dialog management goes directly to the wrapped activity rather than through the adapter, and
	 * final keeps subclasses from changing that route; like every method here it needs
	 * setActivityProxy to have run first, or the null activity field throws NullPointerException.
	 */
	public final void dismissDialog(int id) { activity.dismissDialog(id); }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return proxyActivity.proxyDispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return proxyActivity.proxyDispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return proxyActivity.proxyDispatchTrackballEvent(ev);
	}

	public View findViewById(int id) {
		return proxyActivity.proxyFindViewById(id);
	}

	public void finish() {
		proxyActivity.proxyFinish();
	}

	public void finishActivity(int requestCode) {
		proxyActivity.proxyFinishActivity(requestCode);
	}

	public void finishActivityFromChild(Activity child, int requestCode) {
		proxyActivity.proxyFinishActivityFromChild(child, requestCode);
	}

	public void finishFromChild(Activity child) {
		proxyActivity.proxyFinishFromChild(child);
	}

	public final IASApplication getApplication() {
		// The cast assumes the host application is an ApplicationProxy; any other Application type
		// throws ClassCastException here.
		ApplicationProxy proxyApp = (ApplicationProxy) activity.getApplication();
		// Hosted code gets the proxy's target application rather than the host's, and a null
		// application gives null rather than an exception.
		return proxyApp != null ? proxyApp.getTarget() : null;
	}

	public ComponentName getCallingActivity() {
		return proxyActivity.proxyGetCallingActivity();
	}

	public String getCallingPackage() {
		return proxyActivity.proxyGetCallingPackage();
	}

	public int getChangingConfigurations() {
		return proxyActivity.proxyGetChangingConfigurations();
	}

	public ComponentName getComponentName() {
		// The wrapped activity's real component name is passed through the environment mapping, so
		// callers get the mapped name instead of the host activity's.
		return ProxyEnvironment.getInstance().mapComponentName(activity.getComponentName());
	}

	public View getCurrentFocus() {
		return proxyActivity.proxyGetCurrentFocus();
	}

	public Intent getIntent() {
		return proxyActivity.proxyGetIntent();
	}

	public Object getLastNonConfigurationInstance() {
		return proxyActivity.proxyGetLastNonConfigurationInstance();
	}

	public LayoutInflater getLayoutInflater() {
		return proxyActivity.proxyGetLayoutInflater();
	}

	public String getLocalClassName() {
		return proxyActivity.proxyGetLocalClassName();
	}

	public MenuInflater getMenuInflater() {
		return proxyActivity.proxyGetMenuInflater();
	}

	public final Activity getParent() {
		// Returns the platform Activity parent, not an IASActivity, so callers get no proxy
		// mapping on it.
		return activity.getParent();
	}

	public SharedPreferences getPreferences(int mode) {
		return proxyActivity.proxyGetPreferences(mode);
	}

	public int getRequestedOrientation() {
		return proxyActivity.proxyGetRequestedOrientation();
	}

	@Override
	public Object getSystemService(String name) {
		// Overrides the context-wrapper lookup so service requests go to the adapter rather than
		// to the base context.
		return proxyActivity.proxyGetSystemService(name);
	}

	public int getTaskId() {
		return proxyActivity.proxyGetTaskId();
	}

	/**
	 * getTitle reads the wrapped activity directly while setTitle goes through the adapter, so a
	 * title set here is visible to this getter only if the adapter applies it to that same
	 * activity.
	 */
	public final CharSequence getTitle() { return activity.getTitle(); }

	public final int getTitleColor() { return activity.getTitleColor(); }

	public final int getVolumeControlStream() {
		return activity.getVolumeControlStream();
	}

    @Override
	public int getWallpaperDesiredMinimumHeight() {
		return proxyActivity.proxyGetWallpaperDesiredMinimumHeight();
	}

    @Override
	public int getWallpaperDesiredMinimumWidth() {
		return proxyActivity.proxyGetWallpaperDesiredMinimumWidth();
	}

	public Window getWindow() {
		return proxyActivity.proxyGetWindow();
	}

	public WindowManager getWindowManager() {
		return proxyActivity.proxyGetWindowManager();
	}

	public boolean hasWindowFocus() {
		return proxyActivity.proxyHasWindowFocus();
	}

	public final boolean isChild() { return activity.isChild(); }

	public boolean isFinishing() {
		return proxyActivity.proxyIsFinishing();
	}

	public boolean isTaskRoot() {
		return proxyActivity.proxyIsTaskRoot();
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	public final Cursor managedQuery(Uri uri, String[] projection, String selection,
	        String[] selectionArgs, String sortOrder) {
		ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
		// Only the URI is remapped; projection, selection, arguments and sort order reach the
		// wrapped activity unchanged, and that activity manages the returned cursor.
		return activity.managedQuery(proxyEnv.remapUri(uri), projection, selection, selectionArgs, sortOrder);
	}

	public boolean moveTaskToBack(boolean nonRoot) {
		return proxyActivity.proxyMoveTaskToBack(nonRoot);
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		proxyActivity.proxyOnConfigurationChanged(newConfig);
	}

    @Override
	public void onContentChanged() {
		proxyActivity.proxyOnContentChanged();
	}

	public boolean onContextItemSelected(MenuItem item) {
		return proxyActivity.proxyOnContextItemSelected(item);
	}

	public void onContextMenuClosed(Menu menu) {
		proxyActivity.proxyOnContextMenuClosed(menu);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		proxyActivity.proxyOnCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * The adapter is not consulted, so no description is ever supplied through this class.
	 */
	public CharSequence onCreateDescription() {
		// Always return null
		return null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return proxyActivity.proxyOnCreateOptionsMenu(menu);
	}

    @Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return proxyActivity.proxyOnCreatePanelMenu(featureId, menu);
	}

    @Override
	public View onCreatePanelView(int featureId) {
		// The adapter is not asked; returning null leaves the window to build its default panel
		// view.
		return null;
	}

	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
		return proxyActivity.proxyOnCreateThumbnail(outBitmap, canvas);
	}

    @Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// As a LayoutInflater.Factory, returning null tells the inflater to create the view
		// itself; only the four-argument overload further down consults the adapter.
		return null;
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return proxyActivity.proxyOnKeyDown(keyCode, event);
	}

    @Override
	public boolean onKeyMultiple(int keyCode, int repeatCount,
	        KeyEvent event) {
		return proxyActivity.proxyOnKeyMultiple(keyCode, repeatCount, event);
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return proxyActivity.proxyOnKeyUp(keyCode, event);
	}

    @Override
	public void onLowMemory() {
		proxyActivity.proxyOnLowMemory();
	}

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return proxyActivity.proxyOnMenuItemSelected(featureId, item);
	}

    @Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return proxyActivity.proxyOnMenuOpened(featureId, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return proxyActivity.proxyOnOptionsItemSelected(item);
	}

	public void onOptionsMenuClosed(Menu menu) {
		proxyActivity.proxyOnOptionsMenuClosed(menu);
	}

    @Override
	public void onPanelClosed(int featureId, Menu menu) {
		proxyActivity.proxyOnPanelClosed(featureId, menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return proxyActivity.proxyOnPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onPreparePanel(int featureId, View view,
	        Menu menu) {
		return proxyActivity.proxyOnPreparePanel(featureId, view, menu);
	}

	public Object onRetainNonConfigurationInstance() {
		return proxyActivity.proxyOnRetainNonConfigurationInstance();
	}

    @Override
	public boolean onSearchRequested() {
		return proxyActivity.proxyOnSearchRequested();
	}

	public boolean onTouchEvent(MotionEvent event) {
		return proxyActivity.proxyOnTouchEvent(event);
	}

	public boolean onTrackballEvent(MotionEvent event) {
		return proxyActivity.proxyOnTrackballEvent(event);
	}

	public void onUserInteraction() {
		proxyActivity.proxyOnUserInteraction();
	}

    @Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		proxyActivity.proxyOnWindowAttributesChanged(params);
	}

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		proxyActivity.proxyOnWindowFocusChanged(hasFocus);
	}

	public void openContextMenu(View view) {
		proxyActivity.proxyOpenContextMenu(view);
	}

	public void openOptionsMenu() {
		proxyActivity.proxyOpenOptionsMenu();
	}

	public void registerForContextMenu(View view) {
		proxyActivity.proxyRegisterForContextMenu(view);
	}

	public final void removeDialog(int id) { activity.removeDialog(id); }

	/**
	 * Feature requests go straight to the wrapped activity's window, so the usual platform rule
	 * holds that they must come before content is set.
	 */
	public final boolean requestWindowFeature(int featureId) { return activity.requestWindowFeature(featureId); }

	public final void runOnUiThread(Runnable action) { activity.runOnUiThread(action); }

	public void setContentView(int layoutResID) {
		proxyActivity.proxySetContentView(layoutResID);
	}

	public void setContentView(View view) {
		proxyActivity.proxySetContentView(view);
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		proxyActivity.proxySetContentView(view, params);
	}

	public final void setDefaultKeyMode(int mode) {
		// The mode is passed unchanged, so the DEFAULT_KEYS_ constants above must keep the same
		// numbers as Activity's; for example DEFAULT_KEYS_SHORTCUT is 2 in both.
		activity.setDefaultKeyMode(mode);
	}

	public final void setFeatureDrawable(int featureId, Drawable drawable) {
		activity.setFeatureDrawable(featureId, drawable);
	}

	public final void setFeatureDrawableAlpha(int featureId, int alpha) {
		activity.setFeatureDrawableAlpha(featureId, alpha);
	}

	public final void setFeatureDrawableResource(int featureId, int resId) {
		activity.setFeatureDrawableResource(featureId, resId);
	}

	public final void setFeatureDrawableUri(int featureId, Uri uri) {
		ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
		// The URI is remapped through the environment before the wrapped activity loads the
		// drawable, the same way managedQuery handles its URI.
		activity.setFeatureDrawableUri(featureId, proxyEnv.remapUri(uri));
	}

	public void setIntent(Intent newIntent) {
		proxyActivity.proxySetIntent(newIntent);
	}

	public final void setProgress(int progress) { activity.setProgress(progress); }

	public final void setProgressBarIndeterminate(boolean indeterminate) { activity.setProgressBarIndeterminate(indeterminate); }

	public final void setProgressBarIndeterminateVisibility(boolean visible) { activity.setProgressBarIndeterminateVisibility(visible); }

	public final void setProgressBarVisibility(boolean visible) { activity.setProgressBarVisibility(visible); }

	public void setRequestedOrientation(int requestedOrientation) {
		proxyActivity.proxySetRequestedOrientation(requestedOrientation);
	}

	/**
	 * Result codes pass unchanged to the wrapped activity, so RESULT_OK (-1), RESULT_CANCELED (0)
	 * and values from RESULT_FIRST_USER (1) upward reach the caller as the platform defines them.
	 */
	public final void setResult(int resultCode) { activity.setResult(resultCode); }

	public final void setResult(int resultCode, Intent data) { activity.setResult(resultCode, data); }

	public final void setSecondaryProgress(int secondaryProgress) { activity.setSecondaryProgress(secondaryProgress); }

	/**
	 * Goes through the adapter, while getTitle reads the wrapped activity; see the note on
	 * getTitle.
	 */
	public void setTitle(CharSequence title) {
		proxyActivity.proxySetTitle(title);
	}

	public void setTitle(int titleId) {
		proxyActivity.proxySetTitle(titleId);
	}

	public void setTitleColor(int textColor) {
		proxyActivity.proxySetTitleColor(textColor);
	}

	public void setVisible(boolean visible) {
		proxyActivity.proxySetVisible(visible);
	}

	public final void setVolumeControlStream(int streamType) {
		activity.setVolumeControlStream(streamType);
	}

	/**
	 * Shown by the wrapped activity itself, which is separate from the onCreateDialog overrides in
	 * this class.
	 */
	public final void showDialog(int id) { activity.showDialog(id); }

	@Override
	public void startActivity(Intent intent) {
		// Routed to the adapter instead of the base context's startActivity, so every launch from
		// hosted code passes through the adapter.
		proxyActivity.proxyStartActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		proxyActivity.proxyStartActivityForResult(intent, requestCode);
	}

	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		proxyActivity.proxyStartActivityFromChild(child, intent, requestCode);
	}

	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		return proxyActivity.proxyStartActivityIfNeeded(intent, requestCode);
	}

	public void startManagingCursor(Cursor c) {
		proxyActivity.proxyStartManagingCursor(c);
	}

	public boolean startNextMatchingActivity(Intent intent) {
		return proxyActivity.proxyStartNextMatchingActivity(intent);
	}

	public void startSearch(String initialQuery, boolean selectInitialQuery,
	        Bundle appSearchData, boolean globalSearch) {
		proxyActivity.proxyStartSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
	}

	public void stopManagingCursor(Cursor c) {
		proxyActivity.proxyStopManagingCursor(c);
	}

	public void takeKeyEvents(boolean get) {
		proxyActivity.proxyTakeKeyEvents(get);
	}

	public void unregisterForContextMenu(View view) {
		proxyActivity.proxyUnregisterForContextMenu(view);
	}

	// Protected methods
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
		proxyActivity.proxyOnActivityResult(requestCode, resultCode, data);
	}

	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		proxyActivity.proxyOnApplyThemeResource(theme, resid, first);
	}

	protected void onChildTitleChanged(Activity childActivity,
			CharSequence title) {
		proxyActivity.proxyOnChildTitleChanged(childActivity, title);
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Only forwards; it does not set up the proxy, so setActivityProxy must already have been
		// called.
		proxyActivity.proxyOnCreate(savedInstanceState);
	}

	/**
	 * Returns null without asking the adapter, unlike the overload taking a Bundle, which
	 * forwards.
	 */
	protected Dialog onCreateDialog(int id) { return null; }

	protected void onDestroy() {
		proxyActivity.proxyOnDestroy();
	}

	/**
	 * The new intent is not passed to the adapter, so getIntent keeps returning the adapter's
	 * intent unless setIntent is called.
	 */
	protected void onNewIntent(Intent intent) {
	}

	protected void onPause() {
		proxyActivity.proxyOnPause();
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		proxyActivity.proxyOnPostCreate(savedInstanceState);
	}

	protected void onPostResume() {
		proxyActivity.proxyOnPostResume();
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		proxyActivity.proxyOnPrepareDialog(id, dialog);
	}

	protected void onRestart() {
		proxyActivity.proxyOnRestart();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		proxyActivity.proxyOnRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		proxyActivity.proxyOnResume();
	}

	protected void onSaveInstanceState(Bundle outState) {
		proxyActivity.proxyOnSaveInstanceState(outState);
	}

	protected void onStart() {
		proxyActivity.proxyOnStart();
	}

	protected void onStop() {
		proxyActivity.proxyOnStop();
	}

	protected void onTitleChanged(CharSequence title, int color) {
		proxyActivity.proxyOnTitleChanged(title, color);
	}

    @Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// Service binding, starting and stopping override the context-wrapper versions so they
		// reach the adapter rather than the base context.
		return proxyActivity.proxyBindService(service, conn, flags);
	}

    @Override
	public ComponentName startService(Intent service) {
		return proxyActivity.proxyStartService(service);
	}

    @Override
	public boolean stopService(Intent name) {
		return proxyActivity.proxyStopService(name);
	}

	public Intent getParentActivityIntent() {
		return proxyActivity.proxyGetParentActivityIntent();
	}

	public boolean onNavigateUp() {
		return proxyActivity.proxyOnNavigateUp();
	}

	public boolean navigateUpTo(Intent upIntent) {
		return proxyActivity.proxyNavigateUpTo(upIntent);
	}

	public boolean navigateUpToFromChild(Activity child, Intent upIntent) {
		return proxyActivity.proxyNavigateUpToFromChild(child, upIntent);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Until setActivityProxy runs, the base context, activity and adapter are all null, and every
	 * forwarding method fails with NullPointerException.
	 */
	public IASActivity() {
        // We have to pass something to the super call. The base context is attached later,
        // in setActivityProxy, so we pass in null here
        super(null);
    }

	/**
	 * Initialize the {@link android.app.Activity} to be proxied, and the {@link ActivityProxyAdapter} that will provide
	 * most of the proxied methods.
	 *
	 * @param activity activity to be proxied
	 */
    public void setActivityProxy(ActivityProxyAdapter activity) {
		// Unwraps the real activity from the adapter, so afterwards both routes, direct and
		// adapter, act on the same activity.
		this.activity = activity.getActivity();
		// The adapter must be stored before the next line, because the attachBaseContext override
		// reads proxyActivity; swapping the two would throw NullPointerException.
		this.proxyActivity = activity;
		attachBaseContext(this.activity);
	}

	/** {@inheritDoc} */
    @Override
	protected void attachBaseContext(Context base) {
    	// The base context is set first so that the factory receives a fully attached wrapper as
    	// its context.
    	super.attachBaseContext(base);
		// Wraps the adapter's package manager together with this wrapper and the environment
		// singleton; the result is cached once per attach rather than built on each
		// getPackageManager call.
		proxyPackageManager = PackageManagerFactory.getInstance(this, proxyActivity.proxyGetPackageManager(), ProxyEnvironment.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	public PackageManager getPackageManager() {
		// Returns the cached wrapped manager instead of the base context's, so package queries
		// from hosted code go through the factory's wrapper.
		return proxyPackageManager;
	}

	/**
	 * Get the {@link Activity} the receiving {@code IASActivity} instance is proxying.
	 *
	 * @return wrapped activity
	 */
	public Activity getActivity() { return activity; }

	/** {@inheritDoc} */
	@Override
	public String getPackageCodePath() {
		ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
		// In proxy mode reports the hosted package's code path; otherwise it falls back to the
		// base context's.
		return proxyEnv.isProxyEnv() ? proxyEnv.getTargetPackageCodePath() : super.getPackageCodePath();
	}

    /** {@inheritDoc} */
    @Override
    public String getPackageName() {
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        // In proxy mode hosted code sees its own package name instead of the host's, matching the
        // mapping getComponentName applies.
        return proxyEnv.isProxyEnv() ? proxyEnv.getTargetPackageName() : super.getPackageName();
    }

    /** {@inheritDoc} */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// Accessibility, window attach and detach, and key long-press callbacks all forward
		// without any local handling.
		return proxyActivity.proxyDispatchPopulateAccessibilityEvent(event);
	}

	/** {@inheritDoc} */
	@Override
	public void onAttachedToWindow() {
		proxyActivity.proxyOnAttachedToWindow();
	}

	public void onBackPressed() {
		// Back presses reach the adapter, which decides whether the activity finishes.
		proxyActivity.proxyOnBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public void onDetachedFromWindow() {
		proxyActivity.proxyOnDetachedFromWindow();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return proxyActivity.proxyOnKeyLongPress(keyCode, event);
	}

	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Transition animations are applied through the adapter, and their resource ids are passed
		// unchanged.
		proxyActivity.proxyOverridePendingTransition(enterAnim, exitAnim);
	}

	/** {@inheritDoc} */
	@Override
	public void startIntentSender(IntentSender intent, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags)
			throws IntentSender.SendIntentException {
		// Sending an IntentSender can throw SendIntentException, and it propagates from the
		// adapter unchanged.
		proxyActivity.proxyStartIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	public void startIntentSenderForResult(IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		proxyActivity.proxyStartIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	protected Dialog onCreateDialog(int id, Bundle args) {
		// Unlike onCreateDialog(int), this overload lets the adapter build the dialog.
		return proxyActivity.proxyOnCreateDialog(id, args);
	}

	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		proxyActivity.proxyOnPrepareDialog(id, dialog, args);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return proxyActivity.proxyDispatchKeyShortcutEvent(event);
	}

	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		// Dump output is produced by the adapter with the prefix and arguments unchanged.
		proxyActivity.proxyDump(prefix, fd, writer, args);
	}

	public ActionBar getActionBar() {
		// The action bar, fragment manager and loader manager all come from the adapter, so hosted
		// fragments attach through it.
		return proxyActivity.proxyGetActionBar();
	}

	public FragmentManager getFragmentManager() {
		return proxyActivity.proxyGetFragmentManager();
	}

	public LoaderManager getLoaderManager() {
		return proxyActivity.proxyGetLoaderManager();
	}

	public void invalidateOptionsMenu() {
		proxyActivity.proxyInvalidateOptionsMenu();
	}

	public boolean isChangingConfigurations() {
		return proxyActivity.proxyIsChangingConfigurations();
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		proxyActivity.proxyOnActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		proxyActivity.proxyOnActionModeStarted(mode);
	}

	public void onAttachFragment(android.app.Fragment fragment) {
		proxyActivity.proxyOnAttachFragment(fragment);
	}

	public View onCreateView(View parent, String name, Context context, AttributeSet attributes) {
		// This four-argument factory overload forwards to the adapter, whereas the three-argument
		// form above always returns null.
		return proxyActivity.proxyOnCreateView(parent, name, context, attributes);
	}

	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return proxyActivity.proxyOnKeyShortcut(keyCode, event);
	}

	public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
		return proxyActivity.proxyOnWindowStartingActionMode(callback);
	}

	public void recreate() {
		// Recreation is driven by the adapter, so it runs the lifecycle callbacks above again.
		proxyActivity.proxyRecreate();
	}

	public void setFinishOnTouchOutside(boolean finish) {
		proxyActivity.proxySetFinishOnTouchOutside(finish);
	}

	public ActionMode startActionMode(ActionMode.Callback callback) {
		return proxyActivity.proxyStartActionMode(callback);
	}

	@Override
	public void startActivities(Intent[] intents) {
		// Both startActivities overloads and startActivity with options use the adapter, as the
		// single-intent startActivity does.
		proxyActivity.proxyStartActivities(intents);
	}

	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		proxyActivity.proxyStartActivities(intents, options);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		proxyActivity.proxyStartActivity(intent, options);
	}

	public void finishAffinity() {
		proxyActivity.proxyFinishAffinity();
	}

	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		// Fragment-originated launches also go through the adapter, keeping the request code
		// unchanged.
		proxyActivity.proxyStartActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		return proxyActivity.proxyDispatchGenericMotionEvent(ev);
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		return proxyActivity.proxyOnGenericMotionEvent(event);
	}

	public void onTrimMemory(int level) {
		// Trim-memory levels pass to the adapter unchanged, as onLowMemory does above.
		proxyActivity.proxyOnTrimMemory(level);
	}
}
