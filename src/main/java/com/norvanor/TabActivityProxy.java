/*
 * Runs a tab activity whose real implementation is a class loaded at runtime from the
 * environment's dex class loader, while this class is the component the platform actually starts.
 * getTarget builds that implementation once and hands it this proxy; onCreate then drives it
 * through the lifecycle, with a lifecycle callback and environment-held broadcast receivers
 * wrapped around the calls. Platform entry points are overridden to forward to the target, and
 * paired proxyXxx methods call the TabActivity superclass directly. Some forwards fall back to the
 * superclass while the target is absent or disableProxy is set. Outgoing intents, resources, class
 * loading and preference names are redirected through ProxyEnvironment.
 */
package com.norvanor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.widget.TabHost;
import android.widget.TabWidget;

import com.norvanor.abs.RuntimeConfiguration;
import com.norvanor.abs.RuntimeConfigurationFactory;
import com.norvanor.adapters.TabActivityProxyAdapter;
import com.norvanor.callbacks.ActivityLifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Each platform method has a twin: the plain override forwards to the target, and the proxyXxx
 * version from TabActivityProxyAdapter reaches the superclass. Within this class the superclass
 * implementation of a forwarded method is called only from its proxyXxx twin, apart from the
 * fallback branches.
 */
public class TabActivityProxy extends TabActivity implements TabActivityProxyAdapter
{
	public static final String META_DATA_NAME = "target";
	/**
	 * Created once by getTarget and kept for the life of this activity. Many forwarding methods
	 * read this field directly instead of calling getTarget, so they depend on onCreate having
	 * already created the target.
	 */
	private IASTabActivity target;
	/**
	 * Reentrancy guard for getTarget. While a build is in progress, nested calls return the
	 * still-null field instead of starting a second build, and the forwarding methods that test
	 * for null then use the superclass.
	 */
	private boolean inGetTarget = false;
	/**
	 * Taken from the environment inside getTarget and possibly null, so every lifecycle override
	 * tests it before notifying.
	 */
	private ActivityLifecycleCallback lifecycleCallback;
	/**
	 * Built by getResources the first time the environment has target resources, then reused by
	 * every later call.
	 */
	private ResourcesProxy resourcesProxy;

	public IASTabActivity getTarget()
	{
		// Only the first call, with no target and no build running, does the work; every later
		// call returns the cached instance without touching the environment.
		if (target == null && !inGetTarget)
		{
			try
			{
				// Set before any environment work, so an override that re-enters getTarget during
				// initialization or class loading gets null rather than recursing.
				inGetTarget = true;
				if (!ProxyEnvironment.isInitalized())
				{
					// The shared environment is initialized lazily on first use, with this
					// activity as its context.
					ProxyEnvironment.initialize(this);
				}
				ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
				// An environment that failed earlier stops creation at once with its recorded
				// error, so no class is loaded from a broken state.
				if (proxyEnv.isProxyEnvInvalid())
				{
					throw new IllegalStateException("ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());
				}
				lifecycleCallback = proxyEnv.getActivityLifecycleCallback();

				// The lookup key is the runtime class name of this object, so a subclass of this
				// proxy maps to its own target class.
				String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());
				Class<? extends IASTabActivity> targetClass;
				try
				{
					// asSubclass throws ClassCastException when the loaded class is not an
					// IASTabActivity, and newInstance needs an accessible no-argument constructor.
					targetClass = proxyEnv.getDexClassLoader().loadClass(targetClassName).asSubclass(IASTabActivity.class);
					target = targetClass.newInstance();
				}
				catch (ClassNotFoundException ex)
				{
				 	// Each checked reflection failure is rethrown unchecked with its message and
				 	// cause, which aborts the calling onCreate.
				 	throw new RuntimeException(ex.getMessage(), ex);
				}
				catch (InstantiationException e)
				{
					throw new RuntimeException(e.getMessage(), e);
				}
				catch (IllegalAccessException exp)
				{
					throw new RuntimeException(exp.getMessage(), exp);
				}
				// The target gets its reference back to this proxy before any lifecycle method is
				// called on it.
				target.setActivityProxy(this);
				//IMPORTANT: We need to enable the proxy at this point.
				disableProxy = false;
			}
			finally
			{
				// Cleared even when creation throws, so a later call retries the build instead of
				// being blocked by a stale guard.
				inGetTarget = false;
			}
		}
		return target;
	}

	@Override
	public void proxyOnCreate(Bundle savedInstanceState)
	{
		// The onCreate override below never calls super.onCreate, and the platform requires that
		// call during onCreate, so the platform's create work depends on the target reaching this
		// method.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Creating the target first also fills lifecycleCallback, which is read a few lines below.
		IASTabActivity target = getTarget();
		// While the environment configures the activity, every override that tests disableProxy
		// runs the platform implementation on this activity (window, title, orientation, intent
		// and so on), because the target's own onCreate has not run yet.
		disableProxy = true;
		ProxyEnvironment.getInstance().configureActivityPreOnCreate(target.getClass().getName(), this);
		// Switched back before the callback and the target run, so their calls reach the
		// target-side implementations instead of the superclass.
		disableProxy = false;
		if (lifecycleCallback != null)
		{
			// The external callback hears of the creation before the target's own onCreate runs.
			lifecycleCallback.onActivityCreate(this, savedInstanceState);
		}
		target.onCreate(savedInstanceState);
		ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
		// After the target has built its UI, the action bar icon is set from the icon resource the
		// environment associates with this component.
		RuntimeConfiguration runtimeConfig = RuntimeConfigurationFactory.getInstance(this, proxyEnv);
		runtimeConfig.setActionBarIcon(proxyEnv.getActivityIconResId(this, getComponentName()));
	}

	@Override
	public void proxyAddContentView(View view, ViewGroup.LayoutParams params)
	{
		super.addContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		// Forwards straight through the field, with no getTarget call and no disableProxy test, so
		// it needs the target created first; the same holds for every method written this way.
		target.addContentView(view, params);
	}

	@Override
	public void proxyCloseContextMenu()
	{
		super.closeContextMenu();
	}

	@Override
	public void closeContextMenu()
	{
		// The superclass closeContextMenu runs only when something calls proxyCloseContextMenu.
		target.closeContextMenu();
	}

	@Override
	public void proxyCloseOptionsMenu()
	{
		super.closeOptionsMenu();
	}

	@Override
	public void closeOptionsMenu()
	{
		target.closeOptionsMenu();
	}

	@Override
	public View proxyFindViewById(int id)
	{
		return super.findViewById(id);
	}

	@Override
	public View findViewById(int id)
	{
		// View lookups go to the target; the view tree installed on the platform window is reached
		// through proxyFindViewById.
		return target.findViewById(id);
	}

	@Override
	public void proxyFinish()
	{
		super.finish();
	}

	@Override
	public void finish()
	{
		// Finishing is decided by the target; the platform finish happens through proxyFinish.
		target.finish();
	}

	@Override
	public void proxyFinishActivity(int requestCode)
	{
		super.finishActivity(requestCode);
	}

	@Override
	public void finishActivity(int requestCode)
	{
		target.finishActivity(requestCode);
	}

	@Override
	public void proxyFinishActivityFromChild(Activity child, int requestCode)
	{
		super.finishActivityFromChild(child, requestCode);
	}

	@Override
	public void finishActivityFromChild(Activity child, int requestCode)
	{
		target.finishActivityFromChild(child, requestCode);
	}

	@Override
	public void proxyFinishFromChild(Activity child)
	{
		super.finishFromChild(child);
	}

	@Override
	public void finishFromChild(Activity child)
	{
		target.finishFromChild(child);
	}

	@Override
	public ComponentName proxyGetCallingActivity()
	{
		// The caller's component name is passed through the environment's mapping before being
		// returned, while proxyGetCallingPackage returns the raw package.
		return ProxyEnvironment.getInstance().mapComponentName(super.getCallingActivity());
	}

	@Override
	public ComponentName getCallingActivity()
	{
		IASActivity target = getTarget();
		// Calls getTarget, so it can create the target on first use. While the target is absent,
		// including during its own creation, or disableProxy is true, the superclass answers with
		// the unmapped name.
		return target == null || disableProxy ? super.getCallingActivity() : target.getCallingActivity();
	}

	@Override
	public String proxyGetCallingPackage()
	{
		return super.getCallingPackage();
	}

	@Override
	public String getCallingPackage()
	{
		IASActivity target = getTarget();
		// Same fallback rule as getCallingActivity: superclass while no target exists or
		// disableProxy is set, otherwise the target.
		return target == null || disableProxy ? super.getCallingPackage() : target.getCallingPackage();
	}

	@Override
	public int proxyGetChangingConfigurations()
	{
		return super.getChangingConfigurations();
	}

	@Override
	public int getChangingConfigurations()
	{
		IASActivity target = getTarget();
		// During configureActivityPreOnCreate, disableProxy is true and this returns the platform
		// value directly.
		return target == null || disableProxy ? super.getChangingConfigurations() : target.getChangingConfigurations();
	}

	@Override
	public View proxyGetCurrentFocus()
	{
		return super.getCurrentFocus();
	}

	@Override
	public View getCurrentFocus()
	{
		// Forwards through the field, so a call before onCreate created the target is not guarded
		// here.
		return target.getCurrentFocus();
	}

	@Override
	public Intent proxyGetIntent()
	{
		Intent toReturn = super.getIntent();
		// unmapIntent works on the same object that is returned, so any change it makes is seen by
		// the caller and by later super.getIntent calls.
		ProxyEnvironment.getInstance().unmapIntent(this, toReturn);
		return toReturn;
	}

	@Override
	public Intent getIntent()
	{
		IASActivity target = getTarget();
		// While the environment configures the activity before onCreate, disableProxy is true, so
		// it reads the raw platform intent rather than going through the target.
		return target == null || disableProxy ? super.getIntent() : target.getIntent();
	}

	@Override
	public Object proxyGetLastNonConfigurationInstance()
	{
		return super.getLastNonConfigurationInstance();
	}

	@Override
	public Object getLastNonConfigurationInstance()
	{
		// Forwards without a fallback; the platform's retained object is reached through
		// proxyGetLastNonConfigurationInstance.
		return target.getLastNonConfigurationInstance();
	}

	@Override
	public LayoutInflater proxyGetLayoutInflater()
	{
		return super.getLayoutInflater();
	}

	@Override
	public LayoutInflater getLayoutInflater()
	{
		IASActivity target = getTarget();
		// Falls back to the platform inflater when no target exists yet or the proxy is disabled.
		return target == null || disableProxy ? super.getLayoutInflater() : target.getLayoutInflater();
	}

	@Override
	public String proxyGetLocalClassName()
	{
		return super.getLocalClassName();
	}

	@Override
	public String getLocalClassName()
	{
		IASActivity target = getTarget();
		return target == null || disableProxy ? super.getLocalClassName() : target.getLocalClassName();
	}

	@Override
	public MenuInflater proxyGetMenuInflater()
	{
		return super.getMenuInflater();
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		// Forwards through the field with no null check, unlike getLayoutInflater just above.
		return target.getMenuInflater();
	}

	@Override
	public SharedPreferences proxyGetPreferences(int mode)
	{
		return super.getPreferences(mode);
	}

	@Override
	public SharedPreferences getPreferences(int mode)
	{
		IASActivity target = getTarget();
		// Superclass preferences are used while the proxy is disabled; when they are, the name
		// goes through the getSharedPreferences override at the end of this class, which swaps in
		// the target package name.
		return target == null || disableProxy ? super.getPreferences(mode) : target.getPreferences(mode);
	}

	@Override
	public int proxyGetRequestedOrientation()
	{
		return super.getRequestedOrientation();
	}

	@Override
	public int getRequestedOrientation()
	{
		IASActivity target = getTarget();
		// Both the getter and the setter of the requested orientation fall back to the superclass
		// under the same two conditions.
		return target == null || disableProxy ? super.getRequestedOrientation() : target.getRequestedOrientation();
	}

	@Override
	public Object proxyGetSystemService(String name)
	{
		return super.getSystemService(name);
	}

	@Override
	public Object getSystemService(String name)
	{
		IASActivity target = getTarget();
		// Requests made before the target exists, or while the proxy is disabled, are answered by
		// this activity's own context.
		return target == null || disableProxy ? super.getSystemService(name) : target.getSystemService(name);
	}

	@Override
	public int proxyGetTaskId()
	{
		return super.getTaskId();
	}

	@Override
	public int getTaskId()
	{
		IASActivity target = getTarget();
		// Task id, task root and moveTaskToBack all use the same fallback rule.
		return target == null || disableProxy ? super.getTaskId() : target.getTaskId();
	}

	@Override
	public int proxyGetWallpaperDesiredMinimumHeight()
	{
		return super.getWallpaperDesiredMinimumHeight();
	}

	@Override
	public int getWallpaperDesiredMinimumHeight()
	{
		IASActivity target = getTarget();
		return target == null || disableProxy ? super.getWallpaperDesiredMinimumHeight() : target.getWallpaperDesiredMinimumHeight();
	}

	@Override
	public int proxyGetWallpaperDesiredMinimumWidth()
	{
		return super.getWallpaperDesiredMinimumWidth();
	}

	@Override
	public int getWallpaperDesiredMinimumWidth()
	{
		IASActivity target = getTarget();
		return target == null || disableProxy ? super.getWallpaperDesiredMinimumWidth() : target.getWallpaperDesiredMinimumWidth();
	}

	@Override
	public Window proxyGetWindow()
	{
		return super.getWindow();
	}

	@Override
	public Window getWindow()
	{
		IASActivity target = getTarget();
		// With disableProxy true the platform window of this activity is returned, which is the
		// window configured before onCreate.
		return target == null || disableProxy ? super.getWindow() : target.getWindow();
	}

	@Override
	public WindowManager proxyGetWindowManager()
	{
		return super.getWindowManager();
	}

	@Override
	public WindowManager getWindowManager()
	{
		IASActivity target = getTarget();
		// Follows the same rule as getWindow.
		return target == null || disableProxy ? super.getWindowManager() : target.getWindowManager();
	}

	@Override
	public boolean proxyHasWindowFocus()
	{
		return super.hasWindowFocus();
	}

	@Override
	public boolean hasWindowFocus()
	{
		// Forwards through the field; unlike getWindow there is no fallback.
		return target.hasWindowFocus();
	}

	@Override
	public boolean proxyIsFinishing()
	{
		return super.isFinishing();
	}

	@Override
	public boolean isFinishing()
	{
		// The platform's own finishing flag is reached through proxyIsFinishing.
		return target.isFinishing();
	}

	@Override
	public boolean proxyIsTaskRoot()
	{
		return super.isTaskRoot();
	}

	@Override
	public boolean isTaskRoot()
	{
		IASActivity target = getTarget();
		return target == null || disableProxy ? super.isTaskRoot() : target.isTaskRoot();
	}

	@Override
	public boolean proxyMoveTaskToBack(boolean nonRoot)
	{
		return super.moveTaskToBack(nonRoot);
	}

	@Override
	public boolean moveTaskToBack(boolean nonRoot)
	{
		IASActivity target = getTarget();
		// Calls getTarget, so it may create the target if invoked before onCreate.
		return target == null || disableProxy ? super.moveTaskToBack(nonRoot) : target.moveTaskToBack(nonRoot);
	}

	@Override
	public void proxyOpenContextMenu(View view)
	{
		super.openContextMenu(view);
	}

	@Override
	public void openContextMenu(View view)
	{
		target.openContextMenu(view);
	}

	@Override
	public void proxyOpenOptionsMenu()
	{
		super.openOptionsMenu();
	}

	@Override
	public void openOptionsMenu()
	{
		target.openOptionsMenu();
	}

	@Override
	public void proxyRegisterForContextMenu(View view)
	{
		super.registerForContextMenu(view);
	}

	@Override
	public void registerForContextMenu(View view)
	{
		target.registerForContextMenu(view);
	}

	@Override
	public void proxySetContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Every setContentView overload forwards to the target; the platform content view is
		// installed only through the matching proxySetContentView.
		target.setContentView(layoutResID);
	}

	@Override
	public void proxySetContentView(View view)
	{
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view)
	{
		target.setContentView(view);
	}

	@Override
	public void proxySetContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		target.setContentView(view, params);
	}

	@Override
	public void proxySetIntent(Intent newIntent)
	{
		super.setIntent(newIntent);
	}

	@Override
	public void setIntent(Intent newIntent)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Taken while the target is absent or disabled, so intents set during configuration
			// land on the platform activity.
			super.setIntent(newIntent);
		}
		else
		{
			target.setIntent(newIntent);
		}
	}

	@Override
	public void proxySetRequestedOrientation(int requestedOrientation)
	{
		super.setRequestedOrientation(requestedOrientation);
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Lets the environment set the orientation on the platform activity before the
			// target's onCreate.
			super.setRequestedOrientation(requestedOrientation);
		}
		else
		{
			target.setRequestedOrientation(requestedOrientation);
		}
	}

	@Override
	public void proxySetTitle(CharSequence title)
	{
		super.setTitle(title);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// The title set during configuration goes to the platform window; afterwards the
			// target decides.
			super.setTitle(title);
		}
		else
		{
			target.setTitle(title);
		}
	}

	@Override
	public void proxySetTitle(int titleId)
	{
		super.setTitle(titleId);
	}

	@Override
	public void setTitle(int titleId)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Same rule as the CharSequence overload.
			super.setTitle(titleId);
		}
		else
		{
			target.setTitle(titleId);
		}
	}

	@Override
	public void proxySetTitleColor(int textColor)
	{
		super.setTitleColor(textColor);
	}

	@Override
	public void setTitleColor(int textColor)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Same fallback rule as setTitle.
			super.setTitleColor(textColor);
		}
		else
		{
			target.setTitleColor(textColor);
		}
	}

	@Override
	public void proxySetVisible(boolean visible)
	{
		super.setVisible(visible);
	}

	@Override
	public void setVisible(boolean visible)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Superclass visibility is used only while the target is absent or disabled.
			super.setVisible(visible);
		}
		else
		{
			target.setVisible(visible);
		}
	}

	@Override
	public void proxyStartActivity(Intent intent)
	{
		// Remapping acts on the same Intent that is then passed to the superclass, so whatever it
		// changes applies to the launch and stays on the caller's object.
		ProxyEnvironment.getInstance().remapIntent(this, intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent)
	{
		// The target receives the original intent; remapping happens only if the launch comes back
		// through proxyStartActivity.
		target.startActivity(intent);
	}

	@Override
	public void proxyStartActivityForResult(Intent intent, int requestCode)
	{
		ProxyEnvironment.getInstance().remapIntent(this, intent);
		// Remapped the same way as proxyStartActivity before the platform call.
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		target.startActivityForResult(intent, requestCode);
	}

	@Override
	public void proxyStartActivityFromChild(Activity child, Intent intent, int requestCode)
	{
		ProxyEnvironment.getInstance().remapIntent(this, intent);
		// The intent is remapped before the platform routes the child's launch.
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode)
	{
		target.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public boolean proxyStartActivityIfNeeded(Intent intent, int requestCode)
	{
		ProxyEnvironment.getInstance().remapIntent(this, intent);
		// Remapped before the platform decides whether a launch is needed.
		return super.startActivityIfNeeded(intent, requestCode);
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode)
	{
		return target.startActivityIfNeeded(intent, requestCode);
	}

	@Override
	public void proxyStartManagingCursor(Cursor c)
	{
		super.startManagingCursor(c);
	}

	@Override
	public void startManagingCursor(Cursor c)
	{
		target.startManagingCursor(c);
	}

	@Override
	public boolean proxyStartNextMatchingActivity(Intent intent)
	{
		// This start path hands the intent to the superclass without calling remapIntent.
		return super.startNextMatchingActivity(intent);
	}

	@Override
	public boolean startNextMatchingActivity(Intent intent)
	{
		IASActivity target = getTarget();
		// Uses the fallback rule rather than forwarding unconditionally like startActivity.
		return target == null || disableProxy ? super.startNextMatchingActivity(intent) : target.startNextMatchingActivity(intent);
	}

	@Override
	public void proxyStartSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch)
	{
		super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
	}

	@Override
	public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch)
	{
		target.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
	}

	@Override
	public void proxyStopManagingCursor(Cursor c)
	{
		super.stopManagingCursor(c);
	}

	@Override
	public void stopManagingCursor(Cursor c)
	{
		target.stopManagingCursor(c);
	}

	@Override
	public void proxyTakeKeyEvents(boolean get)
	{
		super.takeKeyEvents(get);
	}

	@Override
	public void takeKeyEvents(boolean get)
	{
		target.takeKeyEvents(get);
	}

	@Override
	public void proxyUnregisterForContextMenu(View view)
	{
		super.unregisterForContextMenu(view);
	}

	@Override
	public void unregisterForContextMenu(View view)
	{
		target.unregisterForContextMenu(view);
	}

	@Override
	public PendingIntent proxyCreatePendingResult(int requestCode, Intent data, int flags)
	{
		return super.createPendingResult(requestCode, data, flags);
	}

	@Override
	public PendingIntent createPendingResult(int requestCode, Intent data, int flags)
	{
		return target.createPendingResult(requestCode, data, flags);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog creation by id is decided entirely by the target.
		return target.onCreateDialog(id);
	}

	@Override
	public Activity getActivity()
	{
		// Gives the target the platform activity object, which is this proxy.
		return this;
	}

	@Override
	public boolean proxyDispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Key events from the window enter here; the superclass dispatch runs only if
		// proxyDispatchKeyEvent is called.
		return target.dispatchKeyEvent(event);
	}

	@Override
	public boolean proxyDispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Touch dispatch goes to the target first; platform dispatch is reached through
		// proxyDispatchTouchEvent.
		return target.dispatchTouchEvent(ev);
	}

	@Override
	public boolean proxyDispatchTrackballEvent(MotionEvent ev)
	{
		return super.dispatchTrackballEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev)
	{
		return target.dispatchTrackballEvent(ev);
	}

	@Override
	public void proxyOnLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onLowMemory()
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Low memory notices before the target exists go to the superclass.
			super.onLowMemory();
		}
		else
		{
			target.onLowMemory();
		}
	}

	@Override
	public void proxyOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for launches made from this proxy are delivered to the target.
		target.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void proxyOnApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		// Because this calls getTarget, the target can be created here if the platform applies the
		// theme before onCreate runs.
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			super.onApplyThemeResource(theme, resid, first);
		}
		else
		{
			target.onApplyThemeResource(theme, resid, first);
		}
	}

	@Override
	public void proxyOnChildTitleChanged(Activity childActivity, CharSequence title)
	{
		super.onChildTitleChanged(childActivity, title);
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Superclass handling is used while no target exists or the proxy is disabled.
			super.onChildTitleChanged(childActivity, title);
		}
		else
		{
			target.onChildTitleChanged(childActivity, title);
		}
	}

	@Override
	public void proxyOnConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Configuration changes arriving before the target exists are handled by the
			// superclass alone.
			super.onConfigurationChanged(newConfig);
		}
		else
		{
			target.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void proxyOnContentChanged()
	{
		super.onContentChanged();
	}

	@Override
	public void onContentChanged()
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Content changes triggered while the environment sets up the activity go to the
			// superclass.
			super.onContentChanged();
		}
		else
		{
			target.onContentChanged();
		}
	}

	@Override
	public void proxyOnContextMenuClosed(Menu menu)
	{
		super.onContextMenuClosed(menu);
	}

	@Override
	public void onContextMenuClosed(Menu menu)
	{
		// Forwards through the field with no fallback.
		target.onContextMenuClosed(menu);
	}

	@Override
	public boolean proxyOnContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return target.onContextItemSelected(item);
	}

	@Override
	public void proxyOnCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		target.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean proxyOnCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Options menu creation and preparation are answered by the target; the platform defaults
		// are reached through the proxy twins.
		return target.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean proxyOnCreatePanelMenu(int featureId, Menu menu)
	{
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu)
	{
		return target.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId)
	{
		// No proxy twin exists for this method, so the superclass implementation is never called
		// from this class.
		return target.onCreatePanelView(featureId);
	}

	@Override
	public boolean proxyOnCreateThumbnail(Bitmap outBitmap, Canvas canvas)
	{
		return super.onCreateThumbnail(outBitmap, canvas);
	}

	@Override
	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
	{
		IASActivity target = getTarget();
		// Thumbnail requests before the target exists fall back to the superclass.
		return target == null || disableProxy ? super.onCreateThumbnail(outBitmap, canvas) : target.onCreateThumbnail(outBitmap, canvas);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		// Views inflated with this activity as factory are created by the target.
		return target.onCreateView(name, context, attrs);
	}

	@Override
	public CharSequence onCreateDescription()
	{
		IASActivity target = getTarget();
		// Like onCreateThumbnail, falls back when the target is absent or disabled.
		return target == null || disableProxy ? super.onCreateDescription() : target.onCreateDescription();
	}

	@Override
	public void proxyOnDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onDestroy()
	{
		// Destruction goes only to the target, with no callback notification here; the platform's
		// onDestroy work runs through proxyOnDestroy.
		target.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// A new intent arriving while the proxy is disabled or the target is absent is handled
			// by the superclass.
			super.onNewIntent(intent);
		}
		else
		{
			target.onNewIntent(intent);
		}
	}

	@Override
	public boolean proxyOnMenuItemSelected(int featureId, MenuItem item)
	{
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Menu item selection is decided by the target; the platform default is reached through
		// proxyOnMenuItemSelected.
		return target.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean proxyOnMenuOpened(int featureId, Menu menu)
	{
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		return target.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean proxyOnOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return target.onOptionsItemSelected(item);
	}

	@Override
	public void proxyOnOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		target.onOptionsMenuClosed(menu);
	}

	@Override
	public void proxyOnPanelClosed(int featureId, Menu menu)
	{
		super.onPanelClosed(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu)
	{
		target.onPanelClosed(featureId, menu);
	}

	@Override
	public void proxyOnPause()
	{
		super.onPause();
	}

	@Override
	protected void onPause()
	{
		// Receivers kept by the environment are unregistered on pause and registered again in
		// onResume, so they receive broadcasts only between those two calls.
		Map<BroadcastReceiver, List<IntentFilter>> receivers = ProxyEnvironment.getInstance().getReceiverIntentFilters();
		for (BroadcastReceiver receiver : receivers.keySet())
		{
			List<IntentFilter> intentFilters = receivers.get(receiver);
			// A receiver with a null or empty filter list is skipped, matching onResume, which
			// registers nothing for an empty list.
			if (intentFilters != null && !intentFilters.isEmpty())
			{
				unregisterReceiver(receiver);
			}
		}
		// The callback hears of the pause after the receivers are removed and before the target
		// pauses.
		if (lifecycleCallback != null)
		{
			lifecycleCallback.onActivityPause( this);
		}
		// The platform's onPause work depends on the target calling proxyOnPause.
		target.onPause();
	}

	@Override
	public void proxyOnPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Post-create goes to the target after onCreate has made it.
		target.onPostCreate(savedInstanceState);
	}

	@Override
	public void proxyOnPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onPostResume()
	{
		target.onPostResume();
	}

	@Override
	public void proxyOnPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The two-argument dialog callbacks forward like the other dialog methods.
		target.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean proxyOnPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return target.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean proxyOnPreparePanel(int featureId, View view, Menu menu)
	{
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu)
	{
		return target.onPreparePanel(featureId, view, menu);
	}

	@Override
	public void proxyOnRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onRestart()
	{
		// Restart notices go to the target only, with no callback notification.
		target.onRestart();
	}

	@Override
	public void proxyOnRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// State restored before the target exists, or while disabled, is handled by the
			// superclass.
			super.onRestoreInstanceState(savedInstanceState);
		}
		else
		{
			target.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void proxyOnResume()
	{
		super.onResume();
	}

	@Override
	protected void onResume()
	{
		// Each receiver is registered once per filter in its list, with this activity as context,
		// before the callback and the target resume.
		Map<BroadcastReceiver, List<IntentFilter>> receivers = ProxyEnvironment.getInstance().getReceiverIntentFilters();
		for (BroadcastReceiver receiver : receivers.keySet())
		{
			for (IntentFilter filter : receivers.get(receiver))
			{
				registerReceiver(receiver, filter);
			}
		}
		if (lifecycleCallback != null)
		{
			// The callback is notified after registration and before the target's onResume.
			lifecycleCallback.onActivityResume(this);
		}
		target.onResume();
	}

	@Override
	public Object proxyOnRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		IASActivity target = getTarget();
		// The retained object comes from the target once it exists, and the target reads it back
		// through getLastNonConfigurationInstance.
		return target == null || disableProxy ? super.onRetainNonConfigurationInstance() : target.onRetainNonConfigurationInstance();
	}

	@Override
	public void proxyOnSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saved state is written by the target; the platform's own saving runs through
		// proxyOnSaveInstanceState.
		target.onSaveInstanceState(outState);
	}

	@Override
	public boolean proxyOnSearchRequested()
	{
		return super.onSearchRequested();
	}

	@Override
	public boolean onSearchRequested()
	{
		// Search requests forward through the field without a fallback.
		return target.onSearchRequested();
	}

	@Override
	public boolean proxyOnTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return target.onTouchEvent(event);
	}

	@Override
	public boolean proxyOnTrackballEvent(MotionEvent event)
	{
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return target.onTrackballEvent(event);
	}

	@Override
	public void proxyOnUserInteraction()
	{
		super.onUserInteraction();
	}

	@Override
	public void onUserInteraction()
	{
		// User interaction notices go to the target for every touch or key routed through the
		// platform.
		target.onUserInteraction();
	}

	@Override
	public void proxyOnWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		super.onWindowAttributesChanged(params);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Window attribute changes made during configuration, such as title or orientation
			// setup, reach the superclass.
			super.onWindowAttributesChanged(params);
		}
		else
		{
			target.onWindowAttributesChanged(params);
		}
	}

	@Override
	public void proxyOnStart()
	{
		super.onStart();
	}

	@Override
	protected void onStart()
	{
		// The callback hears of the start before the target.
		if (lifecycleCallback != null)
		{
			lifecycleCallback.onActivityStart(this);
		}
		target.onStart();
	}

	@Override
	public void proxyOnStop()
	{
		super.onStop();
	}

	@Override
	protected void onStop()
	{
		// Likewise for stop: callback first, target second.
		if (lifecycleCallback != null)
		{
			lifecycleCallback.onActivityStop(this);
		}
		target.onStop();
	}

	@Override
	public void proxyOnTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Title changes made during configuration are handled by the superclass.
			super.onTitleChanged(title, color);
		}
		else
		{
			target.onTitleChanged(title, color);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Forwards with no fallback and no proxy twin, so the superclass implementation is not
		// reached from this class.
		target.onUserLeaveHint();
	}

	@Override
	public void proxyOnWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Focus changes forward through the field; the platform handler runs only through
		// proxyOnWindowFocusChanged.
		target.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean proxyOnKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return target.onKeyUp(keyCode, event);
	}

	@Override
	public boolean proxyOnKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key handling is decided by the target; the platform's default handling is reached
		// through proxyOnKeyDown.
		return target.onKeyDown(keyCode, event);
	}

	@Override
	public boolean proxyOnKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return target.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public PackageManager proxyGetPackageManager()
	{
		return super.getPackageManager();
	}

	@Override
	public PackageManager getPackageManager()
	{
		IASActivity target = getTarget();
		// Falls back under the usual conditions, so package manager queries made before the target
		// exists use the platform activity.
		return target == null || disableProxy ? super.getPackageManager() : target.getPackageManager();
	}

	@Override
	public boolean proxyBindService(Intent service, ServiceConnection conn, int flags)
	{
		// Service intents are remapped in place before binding.
		ProxyEnvironment.getInstance().remapIntent(this, service);
		return super.bindService(service, conn, flags);
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags)
	{
		// The target sees the original intent; remapping happens on the proxyBindService path.
		return target.bindService(service, conn, flags);
	}

	@Override
	public ComponentName proxyStartService(Intent service)
	{
		ProxyEnvironment.getInstance().remapIntent(this, service);
		// Remapped in place before the platform starts the service.
		return super.startService(service);
	}

	@Override
	public ComponentName startService(Intent service)
	{
		return target.startService(service);
	}

	@Override
	public boolean proxyStopService(Intent name)
	{
		ProxyEnvironment.getInstance().remapIntent(this, name);
		// Stopping uses the same remapping as starting, so both target the same service component.
		return super.stopService(name);
	}

	@Override
	public boolean stopService(Intent name)
	{
		return target.stopService(name);
	}

	@Override
	public Activity proxyGetCurrentActivity()
	{
		return super.getCurrentActivity();
	}

	@Override
	public Activity getCurrentActivity()
	{
		return target.getCurrentActivity();
	}

	@Override
	public ActivityGroup getActivityGroup()
	{
		// Returns this proxy as the activity group, since it is the platform object that extends
		// ActivityGroup.
		return this;
	}

	@Override
	public TabHost proxyGetTabHost()
	{
		return super.getTabHost();
	}

	@Override
	public TabHost getTabHost()
	{
		// The tab host and tab widget are reached through the target; the platform ones through
		// proxyGetTabHost and proxyGetTabWidget.
		return target.getTabHost();
	}

	@Override
	public TabWidget proxyGetTabWidget()
	{
		return super.getTabWidget();
	}

	@Override
	public TabWidget getTabWidget()
	{
		return target.getTabWidget();
	}

	@Override
	public void proxySetDefaultTab(int index)
	{
		super.setDefaultTab(index);
	}

	@Override
	public void setDefaultTab(int index)
	{
		// The default tab is chosen by the target; both overloads work the same way.
		target.setDefaultTab(index);
	}

	@Override
	public void proxySetDefaultTab(String tag)
	{
		super.setDefaultTab(tag);
	}

	@Override
	public void setDefaultTab(String tag)
	{
		target.setDefaultTab(tag);
	}

	@Override
	public boolean proxyDispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		// Accessibility event population is answered by the target.
		return target.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public void proxyOnAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public void onAttachedToWindow()
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Attaching to the window before the target exists uses the superclass.
			super.onAttachedToWindow();
		}
		else
		{
			target.onAttachedToWindow();
		}
	}

	@Override
	public void proxyOnBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// Back presses go to the target; the platform's default back handling is reached through
		// proxyOnBackPressed.
		target.onBackPressed();
	}

	@Override
	public void proxyOnDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	public void onDetachedFromWindow()
	{
		target.onDetachedFromWindow();
	}

	@Override
	public boolean proxyOnKeyLongPress(int keyCode, KeyEvent event)
	{
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return target.onKeyLongPress(keyCode, event);
	}

	@Override
	public void proxyOverridePendingTransition(int enterAnim, int exitAnim)
	{
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim)
	{
		// Transition overrides go to the target; the platform call is made through
		// proxyOverridePendingTransition.
		target.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public void proxyStartIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException
	{
		super.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	@Override
	public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException
	{
		// IntentSender launches are forwarded without remapping on either side.
		target.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	@Override
	public void proxyStartIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException
	{
		super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException
	{
		target.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	@Override
	public void proxyStartIntentSenderFromChild(Activity child, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException
	{
		super.startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	@Override
	public Dialog proxyOnCreateDialog(int id, Bundle args)
	{
		return super.onCreateDialog(id, args);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		// Bundle-based dialog creation is decided by the target.
		return target.onCreateDialog(id, args);
	}

	@Override
	public void proxyOnPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		target.onPrepareDialog(id, dialog, args);
	}

	@Override
	public boolean proxyDispatchKeyShortcutEvent(KeyEvent event)
	{
		return super.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event)
	{
		return target.dispatchKeyShortcutEvent(event);
	}

	@Override
	public void proxyDump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
	{
		super.dump(prefix, fd, writer, args);
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			// Dumps made while the target is absent or disabled come from the superclass.
			super.dump(prefix, fd, writer, args);
		}
		else
		{
			target.dump(prefix, fd, writer, args);
		}
	}

	@Override
	public ActionBar proxyGetActionBar()
	{
		return super.getActionBar();
	}

	@Override
	public ActionBar getActionBar()
	{
		// Answered by the superclass directly, without consulting the target.
		return super.getActionBar();
	}

	@Override
	public FragmentManager proxyGetFragmentManager()
	{
		return super.getFragmentManager();
	}

	@Override
	public FragmentManager getFragmentManager()
	{
		IASActivity target = getTarget();
		// Fragment and loader managers come from the superclass only while the target is absent or
		// disabled.
		return target == null || disableProxy ? super.getFragmentManager() : target.getFragmentManager();
	}

	@Override
	public LoaderManager proxyGetLoaderManager()
	{
		return super.getLoaderManager();
	}

	@Override
	public LoaderManager getLoaderManager()
	{
		IASActivity target = getTarget();
		return target == null || disableProxy ? super.getLoaderManager() : target.getLoaderManager();
	}

	@Override
	public void proxyInvalidateOptionsMenu()
	{
		super.invalidateOptionsMenu();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		target.invalidateOptionsMenu();
	}

	@Override
	public boolean proxyIsChangingConfigurations()
	{
		return super.isChangingConfigurations();
	}

	@Override
	public boolean isChangingConfigurations()
	{
		IASActivity target = getTarget();
		// Follows the usual fallback rule.
		return target == null || disableProxy ? super.isChangingConfigurations() : target.isChangingConfigurations();
	}

	@Override
	public void proxyOnActionModeFinished(ActionMode mode)
	{
		super.onActionModeFinished(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode)
	{
		target.onActionModeFinished(mode);
	}

	@Override
	public void proxyOnActionModeStarted(ActionMode mode)
	{
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode)
	{
		target.onActionModeStarted(mode);
	}

	@Override
	public void proxyOnAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		IASActivity target = getTarget();
		if (target == null || disableProxy)
		{
			super.onAttachFragment(fragment);
		}
		else
		{
			// Fragments attached after the target exists are reported to the target.
			target.onAttachFragment(fragment);
		}
	}

	@Override
	public View proxyOnCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		// The four-argument inflation factory forwards to the target just like the three-argument
		// form.
		return target.onCreateView(parent, name, context, attrs);
	}

	@Override
	public boolean proxyOnKeyShortcut(int keyCode, KeyEvent event)
	{
		return super.onKeyShortcut(keyCode, event);
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event)
	{
		return target.onKeyShortcut(keyCode, event);
	}

	@Override
	public ActionMode proxyOnWindowStartingActionMode(ActionMode.Callback callback)
	{
		return super.onWindowStartingActionMode(callback);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
	{
		// Action mode creation and starting are decided by the target.
		return target.onWindowStartingActionMode(callback);
	}

	@Override
	public void proxyRecreate()
	{
		super.recreate();
	}

	@Override
	public void recreate()
	{
		// Recreation is requested by the target; the platform restart goes through proxyRecreate.
		target.recreate();
	}

	@Override
	public void proxySetFinishOnTouchOutside(boolean finish)
	{
		super.setFinishOnTouchOutside(finish);
	}

	@Override
	public void setFinishOnTouchOutside(boolean finish)
	{
		target.setFinishOnTouchOutside(finish);
	}

	@Override
	public ActionMode proxyStartActionMode(ActionMode.Callback callback)
	{
		return super.startActionMode(callback);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		return target.startActionMode(callback);
	}

	@Override
	public void proxyStartActivities(Intent[] intents)
	{
		// A null array skips remapping and goes straight to the superclass; otherwise each element
		// is remapped in place, in order.
		if (intents != null)
		{
			for (Intent intent : intents)
			{
				ProxyEnvironment.getInstance().remapIntent(this, intent);
			}
		}
		super.startActivities(intents);
	}

	@Override
	public void startActivities(Intent[] intents)
	{
		target.startActivities(intents);
	}

	@Override
	public void proxyStartActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
	{
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
	{
		// Here remapping happens in the forwarding method, before the target sees the intent, and
		// proxyStartActivityFromFragment passes the intent on unchanged.
		ProxyEnvironment.getInstance().remapIntent(this, intent);
		target.startActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	public boolean proxyDispatchGenericMotionEvent(MotionEvent ev)
	{
		return super.dispatchGenericMotionEvent(ev);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev)
	{
		// Generic motion events forward to the target with no fallback.
		return target.dispatchGenericMotionEvent(ev);
	}

	@Override
	public boolean proxyOnGenericMotionEvent(MotionEvent event)
	{
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return target.onGenericMotionEvent(event);
	}

	@Override
	public void proxyOnTrimMemory(int level)
	{
		super.onTrimMemory(level);
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Trim memory notices go only to the target, unlike onLowMemory, which has a fallback.
		target.onTrimMemory(level);
	}

	@Override
	public void proxyStartActivities(Intent[] intents, Bundle options)
	{
		if (intents != null)
		{
			for (Intent intent : intents)
			{
				// This overload calls remapIntent with the intent alone, without this activity.
				ProxyEnvironment.getInstance().remapIntent(intent);
			}
		}
		super.startActivities(intents, options);
	}

	@Override
	public void startActivities(Intent[] intents, Bundle options)
	{
		target.startActivities(intents, options);
	}

	@Override
	public void proxyStartActivity(Intent intent, Bundle options)
	{
		// A null intent skips remapping and goes straight to the superclass.
		if (intent != null)
		{
			ProxyEnvironment.getInstance().remapIntent(intent);
		}
		super.startActivity(intent, options);
	}

	@Override
	public void startActivity(Intent intent, Bundle options)
	{
		target.startActivity(intent, options);
	}

	@Override
	public void proxyFinishAffinity()
	{
		super.finishAffinity();
	}

	@Override
	public void finishAffinity()
	{
		target.finishAffinity();
	}

	@Override
	public Intent proxyGetParentActivityIntent()
	{
		// The parent intent is looked up in the environment by the target's class name instead of
		// being read from the superclass.
		return ProxyEnvironment.getInstance().getParentActivityIntent(target.getClass().getName());
	}

	@Override
	public Intent getParentActivityIntent()
	{
		// The target decides; the environment's parent lookup is reached through
		// proxyGetParentActivityIntent.
		return target.getParentActivityIntent();
	}

	@Override
	public boolean proxyOnNavigateUp()
	{
		return super.onNavigateUp();
	}

	@Override
	public boolean onNavigateUp()
	{
		return target.onNavigateUp();
	}

	@Override
	public boolean proxyNavigateUpTo(Intent upIntent)
	{
		return super.navigateUpTo(upIntent);
	}

	@Override
	public boolean navigateUpTo(Intent upIntent)
	{
		// Up navigation is decided by the target; the platform implementation is reached through
		// the proxy twins.
		return target.navigateUpTo(upIntent);
	}

	@Override
	public boolean proxyNavigateUpToFromChild(Activity child, Intent upIntent)
	{
		return super.navigateUpToFromChild(child, upIntent);
	}

	@Override
	public boolean navigateUpToFromChild(Activity child, Intent upIntent)
	{
		return target.navigateUpToFromChild(child, upIntent);
	}


	@Override
	public ClassLoader getClassLoader()
	{
		// Class lookups through this context, including those LayoutInflater makes for layout
		// views, resolve against the environment's dex class loader instead of the app's default
		// loader.
		return ProxyEnvironment.getInstance().getDexClassLoader();
	}

	@Override
	public Resources getResources()
	{
		ProxyEnvironment env = ProxyEnvironment.getInstance();
		final Resources toReturn;
		// Without target resources, the platform resources are returned as they are.
		if (env.getTargetResources() == null)
		{
			toReturn = super.getResources();
		}
		else
		{
			if (this.resourcesProxy == null)
			{
				// Created once and cached, receiving both the target's resources and this
				// activity's own; if the environment's target resources change later, the cached
				// proxy still holds the first ones.
				this.resourcesProxy = new ResourcesProxy(env.getTargetResources(), super.getResources());
			}
			toReturn = this.resourcesProxy;
		}
		return toReturn;
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode)
	{
		String packageName = super.getPackageName();
		// Every occurrence of the host package name in the requested name is replaced by the
		// target package name: with host package a.b and target x.y, a.b_preferences becomes
		// x.y_preferences, while a name without a.b passes unchanged. A null name throws
		// NullPointerException at replace.
		String mappedName = name.replace(packageName, ProxyEnvironment.getInstance().getTargetPackageName());
		return super.getSharedPreferences(mappedName, mode);
	}

	//PRIVATE STUFF
	private boolean disableProxy = false;

}
