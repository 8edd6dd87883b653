package com.norvanor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.norvanor.abs.RuntimeConfiguration;
import com.norvanor.abs.RuntimeConfigurationFactory;
import com.norvanor.adapters.ExpandableListActivityProxyAdapter;
import com.norvanor.callbacks.ActivityLifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Activity that the platform starts in place of a target activity loaded at runtime. Most
 * overrides forward to the target, and each proxyXxx method calls the matching super
 * implementation directly, so it reaches the framework behaviour without passing back through the
 * forwarding override. ExpandableListActivity callbacks and list accessors go through the same
 * two-way split.
 */
public class ExpandableListActivityProxy extends ExpandableListActivity implements ExpandableListActivityProxyAdapter {
    /** The target. */
    private IASExpandableListActivity target;
    
    /** The in get target. */
    private boolean inGetTarget = false;
    
    /** The disable proxy. */
    private boolean disableProxy = false;

    /** The lifecycle callback. */
    private ActivityLifecycleCallback lifecycleCallback;

    /** The resources proxy. */
    private ResourcesProxy resourcesProxy;

    /**
     * Gets the target.
     *
     * @return the target
     */
    public IASExpandableListActivity getTarget() {
        // Lazily loads and builds the target on first use. While a load is in progress,
        // inGetTarget makes nested calls return the current value, which is still null. This stops
        // recursion when initializing ProxyEnvironment or loading the class calls back into
        // overrides on this activity, such as getResources or getSystemService, that themselves
        // call getTarget.
        if (this.target == null && !inGetTarget) {
            try {
                // Set before any work so that every reentrant getTarget call during initialization
                // sees the guard and returns null. Guarded overrides treat that null as "use the
                // framework implementation".
                inGetTarget = true;
                if (!ProxyEnvironment.isInitalized()) {
                    // The first proxy activity in the process initializes the shared environment
                    // with itself as the context. Later activities skip this step.
                    ProxyEnvironment.initialize(this);
                }
                
                final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
                // Fails fast with the stored error instead of building a target against an
                // environment that reported a failed setup. The IllegalStateException propagates
                // out of getTarget and out of whichever override called it.
                if (proxyEnv.isProxyEnvInvalid()) {
                    throw new IllegalStateException("ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());
                }
                
                // Read only here, so the lifecycle callback stays null until the target has been
                // built. Every use checks for null.
                this.lifecycleCallback = proxyEnv.getActivityLifecycleCallback();

                // The lookup key is the runtime class name of this object, not the literal proxy
                // class name, so each subclass of the proxy maps to its own target class.
                final String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());
                try {
                    // Loaded through the dex class loader, not the loader of this class, so the
                    // target class is found even when it exists only in code loaded at runtime.
                    // asSubclass throws ClassCastException if the loaded class does not implement
                    // IASExpandableListActivity, and that exception is not wrapped below.
                    final Class<? extends IASExpandableListActivity> targetClass = proxyEnv.getDexClassLoader().loadClass(targetClassName).asSubclass(IASExpandableListActivity.class);
                    // newInstance needs an accessible no-argument constructor. Any exception that
                    // constructor throws propagates out of getTarget unchanged, and the target
                    // field stays null.
                    this.target = targetClass.newInstance();
                } catch (final ClassNotFoundException ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                } catch (final InstantiationException e) {
                    throw new RuntimeException(e.getMessage(), e);
                } catch (final IllegalAccessException exp) {
                    throw new RuntimeException(exp.getMessage(),exp);
                }
                
                // The target gets its reference back to this proxy before any caller sees it, so
                // its first forwarded call can already reach the proxyXxx methods.
                this.target.setActivityProxy(this);
                // Clears any leftover suppression, so calls made after the target exists forward
                // to it by default.
                disableProxy = false;
            }
            finally {
                // Cleared in finally so a failed load does not leave the guard stuck. After an
                // exception, target stays null and the next call to getTarget tries the whole load
                // again.
                inGetTarget = false;
            }
        }
        return this.target;
        
    }


    /* (non-Javadoc)
     * @see com.norvanor.adapters.ExpandableListActivityProxyAdapter#proxyOnCreate(android.os.Bundle)
     */
    @Override
    public void proxyOnCreate(final Bundle savedInstanceState) {
        // The framework requires super.onCreate to run within onCreate. The override below never
        // calls it, so it only runs if this method is called while onCreate is in progress.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Builds the target before anything else. Many overrides below read the target field
        // directly without calling getTarget, so they need this call to have run first and throw
        // NullPointerException if it has not.
        final IASExpandableListActivity target = getTarget();
        // While the environment configures the activity, guarded overrides answer with the
        // framework implementation instead of the target, because the target's own onCreate has
        // not run yet.
        disableProxy = true;
        ProxyEnvironment.getInstance().configureActivityPreOnCreate(target.getClass().getName(), this);
        // Reset right after configuration. If configureActivityPreOnCreate throws, this line is
        // skipped and disableProxy stays true, so guarded overrides keep bypassing the target.
        disableProxy = false;
        // The lifecycle callback sees the creation before the target's onCreate runs. The same
        // callback-then-target order is used in onStart, onResume, onPause and onStop.
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityCreate(this, savedInstanceState);
        }
        // The target's onCreate runs after the pre-onCreate configuration and before the action
        // bar icon is set.
        target.onCreate(savedInstanceState);
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        RuntimeConfiguration runtimeConfig = RuntimeConfigurationFactory.getInstance(this, proxyEnv);
        // Set after the target's onCreate so the icon chosen for this component name replaces any
        // icon the target set while creating.
        runtimeConfig.setActionBarIcon(proxyEnv.getActivityIconResId(this, getComponentName()));
    }
    
    /**
     * Proxy add content view.
     *
     * @param view the view
     * @param params the params
     */
    public void proxyAddContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
    }
    @Override public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Unguarded form: the target field is used directly, so this override must not be reached
        // before getTarget has set it. onCreate does that first.
        target.addContentView(view, params);
    }

    /**
     * Proxy close context menu.
     */
    public void proxyCloseContextMenu() {
        super.closeContextMenu();
    }
    @Override public void closeContextMenu() {
        target.closeContextMenu();
    }

    /**
     * Proxy close options menu.
     */
    public void proxyCloseOptionsMenu() {
        super.closeOptionsMenu();
    }
    @Override public void closeOptionsMenu() {
        target.closeOptionsMenu();
    }

    /**
     * Proxy find view by id.
     *
     * @param id the id
     * @return the view
     */
    public View proxyFindViewById(int id) {
        return super.findViewById(id);
    }
    @Override public View findViewById(int id) {
        return target.findViewById(id);
    }

    /**
     * Proxy finish.
     */
    public void proxyFinish() {
        super.finish();
    }
    @Override public void finish() {
        target.finish();
    }

    /**
     * Proxy finish activity.
     *
     * @param requestCode the request code
     */
    public void proxyFinishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }
    @Override public void finishActivity(int requestCode) {
        target.finishActivity(requestCode);
    }

    /**
     * Proxy finish activity from child.
     *
     * @param child the child
     * @param requestCode the request code
     */
    public void proxyFinishActivityFromChild(Activity child, int requestCode) {
        super.finishActivityFromChild(child, requestCode);
    }
    @Override public void finishActivityFromChild(Activity child, int requestCode) {
        target.finishActivityFromChild(child, requestCode);
    }

    /**
     * Proxy finish from child.
     *
     * @param child the child
     */
    public void proxyFinishFromChild(Activity child) {
        super.finishFromChild(child);
    }
    @Override public void finishFromChild(Activity child) {
        target.finishFromChild(child);
    }


    /**
     * Proxy get calling activity.
     *
     * @return the component name
     */
    public ComponentName proxyGetCallingActivity() {
        // The framework's calling component is passed through the environment's mapping before it
        // is returned, unlike the override below, which falls back to the unmapped super value.
        return ProxyEnvironment.getInstance().mapComponentName(super.getCallingActivity());
    }
    @Override public ComponentName getCallingActivity() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        // Guarded form used by overrides the framework may call before onCreate or during
        // configuration. A null target, for example during a reentrant getTarget, or disableProxy
        // being set sends the call to super. Because getTarget runs here, the first such call can
        // load the target before onCreate.
        if (target == null || disableProxy) {
            return super.getCallingActivity();
        }
        return target.getCallingActivity();
    }

    /**
     * Proxy get calling package.
     *
     * @return the string
     */
    public String proxyGetCallingPackage() {
        return super.getCallingPackage();
    }
    @Override public String getCallingPackage() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getCallingPackage();
        }
        return target.getCallingPackage();
    }

    /**
     * Proxy get changing configurations.
     *
     * @return the int
     */
    public int proxyGetChangingConfigurations() {
        return super.getChangingConfigurations();
    }
    @Override public int getChangingConfigurations() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getChangingConfigurations();
        }
        return target.getChangingConfigurations();
    }


    /**
     * Proxy get current focus.
     *
     * @return the view
     */
    public View proxyGetCurrentFocus() {
        return super.getCurrentFocus();
    }
    @Override public View getCurrentFocus() {
        return target.getCurrentFocus();
    }


    /**
     * Proxy get intent.
     *
     * @return the intent
     */
    public Intent proxyGetIntent() {
        final Intent toReturn = super.getIntent();
        final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        // unmapIntent is given the same Intent that super returned, and that same object is
        // returned. Any change callers see comes from unmapIntent acting on that object.
        proxyEnv.unmapIntent(this, toReturn);
        
        return toReturn;
    }
    @Override public Intent getIntent() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getIntent();
        }
        return target.getIntent();
    }

    /**
     * Proxy get last non configuration instance.
     *
     * @return the object
     */
    public Object proxyGetLastNonConfigurationInstance() {
        return super.getLastNonConfigurationInstance();
    }
    @Override public Object getLastNonConfigurationInstance() {
        return target.getLastNonConfigurationInstance();
    }

    /**
     * Proxy get layout inflater.
     *
     * @return the layout inflater
     */
    public LayoutInflater proxyGetLayoutInflater() {
        return super.getLayoutInflater();
    }
    @Override public LayoutInflater getLayoutInflater() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getLayoutInflater();
        }
        return target.getLayoutInflater();
    }

    /**
     * Proxy get local class name.
     *
     * @return the string
     */
    public String proxyGetLocalClassName() {
        return super.getLocalClassName();
    }
    @Override public String getLocalClassName() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getLocalClassName();
        }
        return target.getLocalClassName();
    }

    /**
     * Proxy get menu inflater.
     *
     * @return the menu inflater
     */
    public MenuInflater proxyGetMenuInflater() {
        return super.getMenuInflater();
    }
    @Override public MenuInflater getMenuInflater() {
        return target.getMenuInflater();
    }

    /**
     * Proxy get preferences.
     *
     * @param mode the mode
     * @return the shared preferences
     */
    public SharedPreferences proxyGetPreferences(int mode) {
        return super.getPreferences(mode);
    }
    @Override public SharedPreferences getPreferences(int mode) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getPreferences(mode);
        }
        return target.getPreferences(mode);
    }


    /**
     * Proxy get requested orientation.
     *
     * @return the int
     */
    public int proxyGetRequestedOrientation() {
        return super.getRequestedOrientation();
    }
    @Override public int getRequestedOrientation() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getRequestedOrientation();
        }
        return target.getRequestedOrientation();
    }


    /**
     * Proxy get system service.
     *
     * @param name the name
     * @return the object
     */
    public Object proxyGetSystemService(String name) {
        return super.getSystemService(name);
    }
    @Override public Object getSystemService(String name) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getSystemService(name);
        }
        return target.getSystemService(name);
    }

    /**
     * Proxy get task id.
     *
     * @return the int
     */
    public int proxyGetTaskId() {
        return super.getTaskId();
    }
    @Override public int getTaskId() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getTaskId();
        }
        return target.getTaskId();
    }

    /**
     * Proxy get wallpaper desired minimum height.
     *
     * @return the int
     */
    public int proxyGetWallpaperDesiredMinimumHeight() {
        return super.getWallpaperDesiredMinimumHeight();
    }
    @Override public int getWallpaperDesiredMinimumHeight() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getWallpaperDesiredMinimumHeight();
        }
        return target.getWallpaperDesiredMinimumHeight();
    }

    /**
     * Proxy get wallpaper desired minimum width.
     *
     * @return the int
     */
    public int proxyGetWallpaperDesiredMinimumWidth() {
        return super.getWallpaperDesiredMinimumWidth();
    }
    @Override public int getWallpaperDesiredMinimumWidth() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getWallpaperDesiredMinimumWidth();
        }
        return target.getWallpaperDesiredMinimumWidth();
    }


    /**
     * Proxy get window.
     *
     * @return the window
     */
    public Window proxyGetWindow() {
        return super.getWindow();
    }
    @Override public Window getWindow() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getWindow();
        }
        return target.getWindow();
    }

    /**
     * Proxy get window manager.
     *
     * @return the window manager
     */
    public WindowManager proxyGetWindowManager() {
        return super.getWindowManager();
    }
    @Override public WindowManager getWindowManager() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getWindowManager();
        }
        return target.getWindowManager();
    }

    /**
     * Proxy has window focus.
     *
     * @return true, if successful
     */
    public boolean proxyHasWindowFocus() {
        return super.hasWindowFocus();
    }
    @Override public boolean hasWindowFocus() {
        return target.hasWindowFocus();
    }

    /**
     * Proxy is finishing.
     *
     * @return true, if successful
     */
    public boolean proxyIsFinishing() {
        return super.isFinishing();
    }
    @Override public boolean isFinishing() {
        return target.isFinishing();
    }

    /**
     * Proxy is task root.
     *
     * @return true, if successful
     */
    public boolean proxyIsTaskRoot() {
        return super.isTaskRoot();
    }
    @Override public boolean isTaskRoot() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.isTaskRoot();
        }
        return target.isTaskRoot();
    }


    /**
     * Proxy move task to back.
     *
     * @param nonRoot the non root
     * @return true, if successful
     */
    public boolean proxyMoveTaskToBack(boolean nonRoot) {
        return super.moveTaskToBack(nonRoot);
    }
    @Override public boolean moveTaskToBack(boolean nonRoot) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.moveTaskToBack(nonRoot);
        }
        return target.moveTaskToBack(nonRoot);
    }

    /**
     * Proxy open context menu.
     *
     * @param view the view
     */
    public void proxyOpenContextMenu(View view) {
        super.openContextMenu(view);
    }
    @Override public void openContextMenu(View view) {
        target.openContextMenu(view);
    }

    /**
     * Proxy open options menu.
     */
    public void proxyOpenOptionsMenu() {
        super.openOptionsMenu();
    }
    @Override public void openOptionsMenu() {
        target.openOptionsMenu();
    }

    /**
     * Proxy register for context menu.
     *
     * @param view the view
     */
    public void proxyRegisterForContextMenu(View view) {
        super.registerForContextMenu(view);
    }
    @Override public void registerForContextMenu(View view) {
        target.registerForContextMenu(view);
    }

    /**
     * Proxy set content view.
     *
     * @param layoutResID the layout res id
     */
    public void proxySetContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
    @Override public void setContentView(int layoutResID) {
        target.setContentView(layoutResID);
    }

    /**
     * Proxy set content view.
     *
     * @param view the view
     */
    public void proxySetContentView(View view) {
        super.setContentView(view);
    }
    @Override public void setContentView(View view) {
        target.setContentView(view);
    }

    /**
     * Proxy set content view.
     *
     * @param view the view
     * @param params the params
     */
    public void proxySetContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }
    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        target.setContentView(view, params);
    }

    /**
     * Proxy set intent.
     *
     * @param newIntent the new intent
     */
    public void proxySetIntent(Intent newIntent) {
        super.setIntent(newIntent);
    }
    @Override public void setIntent(Intent newIntent) {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.setIntent(newIntent);
        }
        else {
            target.setIntent(newIntent);
        }
    }

    /**
     * Proxy set requested orientation.
     *
     * @param requestedOrientation the requested orientation
     */
    public void proxySetRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }
    @Override public void setRequestedOrientation(int requestedOrientation) {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.setRequestedOrientation(requestedOrientation);
        }
        else {
            target.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Proxy set title.
     *
     * @param title the title
     */
    public void proxySetTitle(CharSequence title) {
        super.setTitle(title);
    }
    @Override public void setTitle(CharSequence title) {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.setTitle(title);
        }
        else {
            target.setTitle(title);
        }
    }

    /**
     * Proxy set title.
     *
     * @param titleId the title id
     */
    public void proxySetTitle(int titleId) {
        super.setTitle(titleId);
    }
    @Override public void setTitle(int titleId) {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.setTitle(titleId);
        }
        else {
            target.setTitle(titleId);
        }
    }

    /**
     * Proxy set title color.
     *
     * @param textColor the text color
     */
    public void proxySetTitleColor(int textColor) {
        super.setTitleColor(textColor);
    }
    @Override public void setTitleColor(int textColor) {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.setTitleColor(textColor);
        }
        else {
            target.setTitleColor(textColor);
        }
    }

    /**
     * Proxy set visible.
     *
     * @param visible the visible
     */
    public void proxySetVisible(boolean visible) {
        super.setVisible(visible);
    }
    @Override public void setVisible(boolean visible) {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.setVisible(visible);
        }
        else {
            target.setVisible(visible);
        }
    }

    /**
     * Proxy start activity.
     *
     * @param intent the intent
     */
    public void proxyStartActivity(Intent intent) {
        // The intent is remapped by the environment before the framework sees it. The caller's
        // Intent object is passed on, not a new one.
        ProxyEnvironment.getInstance().remapIntent(this, intent);
        super.startActivity(intent);
    }
    @Override public void startActivity(Intent intent) {
        target.startActivity(intent);
    }

    /**
     * Proxy start activity for result.
     *
     * @param intent the intent
     * @param requestCode the request code
     */
    public void proxyStartActivityForResult(Intent intent, int requestCode) {
        ProxyEnvironment.getInstance().remapIntent(this, intent);
        super.startActivityForResult(intent, requestCode);
    }
    @Override public void startActivityForResult(Intent intent, int requestCode) {
        target.startActivityForResult(intent, requestCode);
    }

    /**
     * Proxy start activity from child.
     *
     * @param child the child
     * @param intent the intent
     * @param requestCode the request code
     */
    public void proxyStartActivityFromChild(Activity child, Intent intent, int requestCode) {
        ProxyEnvironment.getInstance().remapIntent(this, intent);
        super.startActivityFromChild(child, intent, requestCode);
    }
    @Override public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        target.startActivityFromChild(child, intent, requestCode);
    }

    /**
     * Proxy start activity if needed.
     *
     * @param intent the intent
     * @param requestCode the request code
     * @return true, if successful
     */
    public boolean proxyStartActivityIfNeeded(Intent intent, int requestCode) {
        ProxyEnvironment.getInstance().remapIntent(this, intent);
        return super.startActivityIfNeeded(intent, requestCode);
    }
    @Override public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        return target.startActivityIfNeeded(intent, requestCode);
    }

    /**
     * Proxy start managing cursor.
     *
     * @param c the cursor
     */
    public void proxyStartManagingCursor(Cursor c) {
        super.startManagingCursor(c);
    }
    @Override public void startManagingCursor(Cursor c) {
        target.startManagingCursor(c);
    }

    /**
     * Proxy start next matching activity.
     *
     * @param intent the intent
     * @return true, if successful
     */
    public boolean proxyStartNextMatchingActivity(Intent intent) {
        return super.startNextMatchingActivity(intent);
    }
    @Override public boolean startNextMatchingActivity(Intent intent) {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.startNextMatchingActivity(intent);
        }
        return target.startNextMatchingActivity(intent);
    }

    /**
     * Proxy start search.
     *
     * @param initialQuery the initial query
     * @param selectInitialQuery the select initial query
     * @param appSearchData the app search data
     * @param globalSearch the global search
     */
    public void proxyStartSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
            boolean globalSearch) {
        super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }
    @Override public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
            boolean globalSearch) {
        target.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    /**
     * Proxy stop managing cursor.
     *
     * @param c the cursor
     */
    public void proxyStopManagingCursor(Cursor c) {
        super.stopManagingCursor(c);
    }
    @Override public void stopManagingCursor(Cursor c) {
        target.stopManagingCursor(c);
    }

    /**
     * Proxy take key events.
     *
     * @param get the get
     */
    public void proxyTakeKeyEvents(boolean get) {
        super.takeKeyEvents(get);
    }
    @Override public void takeKeyEvents(boolean get) {
        target.takeKeyEvents(get);
    }

    /**
     * Proxy unregister for context menu.
     *
     * @param view the view
     */
    public void proxyUnregisterForContextMenu(View view) {
        super.unregisterForContextMenu(view);
    }
    @Override public void unregisterForContextMenu(View view) {
        target.unregisterForContextMenu(view);
    }

    /**
     * Proxy create pending result.
     *
     * @param requestCode the request code
     * @param data the data
     * @param flags the flags
     * @return the pending intent
     */
    public PendingIntent proxyCreatePendingResult(int requestCode, Intent data, int flags) {
        return super.createPendingResult(requestCode, data, flags);
    }
    @Override public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        return target.createPendingResult(requestCode, data, flags);
    }

    @Override public Activity getActivity() {
        // Returns this proxy, not the target.
        return this;
    }

    /**
     * Proxy dispatch key event.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return target.dispatchKeyEvent(event);
    }

    /**
     * Proxy dispatch touch event.
     *
     * @param ev the ev
     * @return true, if successful
     */
    public boolean proxyDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        return target.dispatchTouchEvent(ev);
    }

    /**
     * Proxy dispatch trackball event.
     *
     * @param ev the ev
     * @return true, if successful
     */
    public boolean proxyDispatchTrackballEvent(MotionEvent ev) {
        return super.dispatchTrackballEvent(ev);
    }
    @Override public boolean dispatchTrackballEvent(MotionEvent ev) {
        return target.dispatchTrackballEvent(ev);
    }


    /**
     * Proxy on activity result.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the data
     */
    public void proxyOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        target.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Proxy on apply theme resource.
     *
     * @param theme the theme
     * @param resid the resid
     * @param first the first
     */
    public void proxyOnApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }
    @Override protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onApplyThemeResource(theme, resid, first);
        } else {
            target.onApplyThemeResource(theme, resid, first);
        }
    }

    /**
     * Proxy on child title changed.
     *
     * @param childActivity the child activity
     * @param title the title
     */
    public void proxyOnChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
    }
    @Override protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onChildTitleChanged(childActivity, title);
        }
        else {
            target.onChildTitleChanged(childActivity, title);
        }
    }

    /**
     * Proxy on configuration changed.
     *
     * @param newConfig the new config
     */
    public void proxyOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override public void onConfigurationChanged(final Configuration newConfig) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onConfigurationChanged(newConfig);
        }
        else {
            target.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Proxy on content changed.
     */
    public void proxyOnContentChanged() {
        super.onContentChanged();
    }
    @Override public void onContentChanged() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onContentChanged();
        }
        else {
            target.onContentChanged();
        }
    }

    /**
     * Proxy on context menu closed.
     *
     * @param menu the menu
     */
    public void proxyOnContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
    }
    @Override public void onContextMenuClosed(Menu menu) {
        target.onContextMenuClosed(menu);
    }

    /**
     * Proxy on context item selected.
     *
     * @param item the item
     * @return true, if successful
     */
    public boolean proxyOnContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }
    @Override public boolean onContextItemSelected(MenuItem item) {
        return target.onContextItemSelected(item);
    }

    /**
     * Proxy on create context menu.
     *
     * @param menu the menu
     * @param v the v
     * @param menuInfo the menu info
     */
    public void proxyOnCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        target.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Proxy on create options menu.
     *
     * @param menu the menu
     * @return true, if successful
     */
    public boolean proxyOnCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return target.onCreateOptionsMenu(menu);
    }

    /**
     * Proxy on create panel menu.
     *
     * @param featureId the feature id
     * @param menu the menu
     * @return true, if successful
     */
    public boolean proxyOnCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }
    @Override public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return target.onCreatePanelMenu(featureId, menu);
    }

    @Override public View onCreatePanelView(int featureId) {
        return target.onCreatePanelView(featureId);
    }

    /**
     * Proxy on create thumbnail.
     *
     * @param outBitmap the out bitmap
     * @param canvas the canvas
     * @return true, if successful
     */
    public boolean proxyOnCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        return super.onCreateThumbnail(outBitmap, canvas);
    }
    @Override public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.onCreateThumbnail(outBitmap, canvas);
        }
        return target.onCreateThumbnail(outBitmap, canvas);
    }

    /**
     * Proxy on create view.
     *
     * @param parent the parent
     * @param name the name
     * @param context the context
     * @param attrs the attrs
     * @return the view
     */
    public View proxyOnCreateView(View parent, String name,
            Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }
    @Override public View onCreateView(View parent, String name,
            Context context, AttributeSet attrs) {
        return target.onCreateView(parent, name, context, attrs);
    }

    @Override public View onCreateView(String name, Context context, AttributeSet attrs) {
        return target.onCreateView(name, context, attrs);
    }

    @Override public CharSequence onCreateDescription() {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.onCreateDescription();
        }
        return target.onCreateDescription();
    }

    /**
     * Proxy on destroy.
     */
    public void proxyOnDestroy() {
        super.onDestroy();
    }
    @Override protected void onDestroy() {
        target.onDestroy();
    }

    /**
     * Proxy on low memory.
     */
    public void proxyOnLowMemory() {
        super.onLowMemory();
    }
    @Override public void onLowMemory() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onLowMemory();
        }
        else {
            target.onLowMemory();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onNewIntent(intent);
        }
        else {
            target.onNewIntent(intent);
        }
    }

    /**
     * Proxy on menu item selected.
     *
     * @param featureId the feature id
     * @param item the item
     * @return true, if successful
     */
    public boolean proxyOnMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return target.onMenuItemSelected(featureId, item);
    }

    /**
     * Proxy on menu opened.
     *
     * @param featureId the feature id
     * @param menu the menu
     * @return true, if successful
     */
    public boolean proxyOnMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }
    @Override public boolean onMenuOpened(int featureId, Menu menu) {
        return target.onMenuOpened(featureId, menu);
    }

    /**
     * Proxy on options item selected.
     *
     * @param item the item
     * @return true, if successful
     */
    public boolean proxyOnOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return target.onOptionsItemSelected(item);
    }

    /**
     * Proxy on options menu closed.
     *
     * @param menu the menu
     */
    public void proxyOnOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }
    @Override public void onOptionsMenuClosed(Menu menu) {
        target.onOptionsMenuClosed(menu);
    }

    /**
     * Proxy on panel closed.
     *
     * @param featureId the feature id
     * @param menu the menu
     */
    public void proxyOnPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }
    @Override public void onPanelClosed(int featureId, Menu menu) {
        target.onPanelClosed(featureId, menu);
    }

    /**
     * Proxy on pause.
     */
    public void proxyOnPause() {
        super.onPause();
    }
    @Override protected void onPause() {
        final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        final Map<BroadcastReceiver, List<IntentFilter>> receivers = proxyEnv.getReceiverIntentFilters();
        // Each receiver known to the environment that has a non-empty filter list is unregistered
        // before the target pauses. These are the same receivers onResume registered.
        for (BroadcastReceiver receiver : receivers.keySet()) {
            final List<IntentFilter> intentFilters = receivers.get(receiver);
            
            // Unregister the receiver if we have any intent filters.
            if ((intentFilters != null) && !intentFilters.isEmpty()) {
                // One unregisterReceiver call removes every filter the receiver was registered
                // with, which matches onResume registering it once per filter. A receiver with an
                // empty or null list is skipped because it was never registered, and
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered.
                this.unregisterReceiver(receiver);
            }
        }
        // The lifecycle callback is told about the pause after the receivers are gone but before
        // the target's onPause runs.
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityPause(this);
        }
        // Runs last, so the target pauses with the environment's receivers already unregistered.
        target.onPause();
    }

    /**
     * Proxy on post create.
     *
     * @param savedInstanceState the saved instance state
     */
    public void proxyOnPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        target.onPostCreate(savedInstanceState);
    }

    /**
     * Proxy on post resume.
     */
    public void proxyOnPostResume() {
        super.onPostResume();
    }
    @Override protected void onPostResume() {
        target.onPostResume();
    }

    /**
     * Proxy on prepare dialog.
     *
     * @param id the id
     * @param dialog the dialog
     */
    public void proxyOnPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
    @Override @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        target.onPrepareDialog(id, dialog);
    }

    /**
     * Proxy on prepare options menu.
     *
     * @param menu the menu
     * @return true, if successful
     */
    public boolean proxyOnPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return target.onPrepareOptionsMenu(menu);
    }

    /**
     * Proxy on prepare panel.
     *
     * @param featureId the feature id
     * @param view the view
     * @param menu the menu
     * @return true, if successful
     */
    public boolean proxyOnPreparePanel(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }
    @Override public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return target.onPreparePanel(featureId, view, menu);
    }

    /**
     * Proxy on restart.
     */
    public void proxyOnRestart() {
        super.onRestart();
    }
    @Override protected void onRestart() {
        target.onRestart();
    }
    

    /**
     * Proxy on restore instance state.
     *
     * @param savedInstanceState the saved instance state
     */
    public void proxyOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onRestoreInstanceState(savedInstanceState);
        }
        else {
            target.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Proxy on resume.
     */
    public void proxyOnResume() {
        super.onResume();
    }
    @Override protected void onResume() {
        final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        final Map<BroadcastReceiver, List<IntentFilter>> receivers = proxyEnv.getReceiverIntentFilters();
        // Registers every receiver once for each of its filters. A receiver with two filters gets
        // two registerReceiver calls on this activity.
        for (BroadcastReceiver receiver : receivers.keySet()) {
            final List<IntentFilter> intentFilters = receivers.get(receiver);
            
            // Every list in the map must be non-null: a null list throws NullPointerException
            // here, unlike onPause, which skips null. An empty list registers nothing, which
            // matches onPause skipping it.
            for(IntentFilter intentFilter : intentFilters) {
                this.registerReceiver(receiver, intentFilter);
            }
        }
        // The receivers are registered and the lifecycle callback runs before the target's
        // onResume, so the target resumes with them already active.
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityResume(this);
        }
        target.onResume();
    }
    

    /**
     * Proxy on retain non configuration instance.
     *
     * @return the object
     */
    public Object proxyOnRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }
    @Override public Object onRetainNonConfigurationInstance() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.onRetainNonConfigurationInstance();
        }
        return target.onRetainNonConfigurationInstance();
    }

    /**
     * Proxy on save instance state.
     *
     * @param outState the out state
     */
    public void proxyOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        target.onSaveInstanceState(outState);
    }

    /**
     * Proxy on search requested.
     *
     * @return true, if successful
     */
    public boolean proxyOnSearchRequested() {
        return super.onSearchRequested();
    }
    @Override public boolean onSearchRequested() {
        return target.onSearchRequested();
    }


    /**
     * Proxy on touch event.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        return target.onTouchEvent(event);
    }

    /**
     * Proxy on trackball event.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }
    @Override public boolean onTrackballEvent(MotionEvent event) {
        return target.onTrackballEvent(event);
    }

    /**
     * Proxy on user interaction.
     */
    public void proxyOnUserInteraction() {
        super.onUserInteraction();
    }
    @Override public void onUserInteraction() {
        target.onUserInteraction();
    }

    /**
     * Proxy on window attributes changed.
     *
     * @param params the params
     */
    public void proxyOnWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }
    @Override public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onWindowAttributesChanged(params);
        }
        else {
            target.onWindowAttributesChanged(params);
        }
    }


    /**
     * Proxy on start.
     */
    public void proxyOnStart() {
        super.onStart();
    }
    @Override protected void onStart() {
        // The lifecycle callback runs before the target's onStart. In onStop it likewise runs
        // before the target's onStop.
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityStart(this);
        }
        target.onStart();
    }

    /**
     * Proxy on stop.
     */
    public void proxyOnStop() {
        super.onStop();
    }
    @Override protected void onStop() {
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityStop(this);
        }
        target.onStop();
    }

    /**
     * Proxy on title changed.
     *
     * @param title the title
     * @param color the color
     */
    public void proxyOnTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }
    @Override protected void onTitleChanged(CharSequence title, int color) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onTitleChanged(title, color);
        }
        else {
            target.onTitleChanged(title, color);
        }
    }

    @Override protected void onUserLeaveHint() {
        target.onUserLeaveHint();
    }

    /**
     * Proxy on window focus changed.
     *
     * @param hasFocus the has focus
     */
    public void proxyOnWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        target.onWindowFocusChanged(hasFocus);
    }


    /**
     * Proxy on key up.
     *
     * @param keyCode the key code
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return target.onKeyUp(keyCode, event);
    }

    /**
     * Proxy on key down.
     *
     * @param keyCode the key code
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return target.onKeyDown(keyCode, event);
    }

    /**
     * Proxy on key multiple.
     *
     * @param keyCode the key code
     * @param repeatCount the repeat count
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }
    @Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return target.onKeyMultiple(keyCode, repeatCount, event);
    }
    
    /**
     * Proxy get package manager.
     *
     * @return the package manager
     */
    public PackageManager proxyGetPackageManager() {
        return super.getPackageManager();
    }
    @Override public PackageManager getPackageManager() {
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getPackageManager();
        }
        return target.getPackageManager();
    }

    /**
     * Proxy bind service.
     *
     * @param service the service
     * @param conn the conn
     * @param flags the flags
     * @return true, if successful
     */
    public boolean proxyBindService(Intent service, ServiceConnection conn, int flags) {
        final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        // Service intents are remapped before binding. The same step happens in proxyStartService
        // and proxyStopService.
        proxyEnv.remapIntent(this, service);
        return super.bindService(service, conn, flags);
    }
    @Override public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return target.bindService(service, conn, flags);
    }

    /**
     * Proxy start service.
     *
     * @param service the service
     * @return the component name
     */
    public ComponentName proxyStartService(Intent service) {
        final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        proxyEnv.remapIntent(this, service);

        return super.startService(service);
    }
    @Override public ComponentName startService(Intent service) {
        return target.startService(service);
    }

    /**
     * Proxy stop service.
     *
     * @param name the name
     * @return true, if successful
     */
    public boolean proxyStopService(Intent name) {
        final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        proxyEnv.remapIntent(this, name);
        
        return super.stopService(name);
    }
    @Override public boolean stopService(Intent name) {
        return target.stopService(name);
    }
    
    /**
     * Proxy dispatch populate accessibility event.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyDispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(event);
    }
    @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return target.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Proxy on attached to window.
     */
    public void proxyOnAttachedToWindow() {
        super.onAttachedToWindow();
    }
    @Override public void onAttachedToWindow() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onAttachedToWindow();
        }
        else {
            target.onAttachedToWindow();
        }
    }

    /**
     * Proxy on back pressed.
     */
    public void proxyOnBackPressed() {
        super.onBackPressed();
    }
    @Override public void onBackPressed() {
        target.onBackPressed();
    }
    
    /**
     * Proxy on detached from window.
     */
    public void proxyOnDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    @Override public void onDetachedFromWindow() {
        target.onDetachedFromWindow();
    }

    /**
     * Proxy on key long press.
     *
     * @param keyCode the key code
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }
    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return target.onKeyLongPress(keyCode, event);
    }

    /**
     * Proxy override pending transition.
     *
     * @param enterAnim the enter anim
     * @param exitAnim the exit anim
     */
    public void proxyOverridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }
    @Override public void overridePendingTransition(int enterAnim, int exitAnim) {
        target.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Proxy start intent sender.
     *
     * @param intent the intent
     * @param fillInIntent the fill in intent
     * @param flagsMask the flags mask
     * @param flagsValues the flags values
     * @param extraFlags the extra flags
     * @throws IntentSender.SendIntentException the send intent exception
     */
    public void proxyStartIntentSender(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        super.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }
    @Override public void startIntentSender(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        target.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Proxy start intent sender for result.
     *
     * @param intent the intent
     * @param requestCode the request code
     * @param fillInIntent the fill in intent
     * @param flagsMask the flags mask
     * @param flagsValues the flags values
     * @param extraFlags the extra flags
     * @throws IntentSender.SendIntentException the send intent exception
     */
    public void proxyStartIntentSenderForResult(IntentSender intent,
            int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }
    @Override public void startIntentSenderForResult(IntentSender intent,
            int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        target.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Proxy start intent sender from child.
     *
     * @param child the child
     * @param intent the intent
     * @param requestCode the request code
     * @param fillInIntent the fill in intent
     * @param flagsMask the flags mask
     * @param flagsValues the flags values
     * @param extraFlags the extra flags
     * @throws IntentSender.SendIntentException the send intent exception
     */
    public void proxyStartIntentSenderFromChild(Activity child,
            IntentSender intent, int requestCode, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        super.startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        return this.target.onCreateDialog(id);
    }

    /**
     * Proxy on create dialog.
     *
     * @param id the id
     * @param args the args
     * @return the dialog
     */
    public Dialog proxyOnCreateDialog(int id, Bundle args) {
        return super.onCreateDialog(id, args);
    }
    @Override @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id, Bundle args) {
        return target.onCreateDialog(id, args);
    }

    /**
     * Proxy on prepare dialog.
     *
     * @param id the id
     * @param dialog the dialog
     * @param args the args
     */
    public void proxyOnPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
    }
    @Override @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        target.onPrepareDialog(id, dialog, args);
    }

    /**
     * Proxy dispatch key shortcut event.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyDispatchKeyShortcutEvent(KeyEvent event) {
        return super.dispatchKeyShortcutEvent(event);
    }
    @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return target.dispatchKeyShortcutEvent(event);
    }

    /**
     * Proxy dump.
     *
     * @param prefix the prefix
     * @param fd the fd
     * @param writer the writer
     * @param args the args
     */
    public void proxyDump(String prefix, FileDescriptor fd, PrintWriter writer,
            String[] args) {
        super.dump(prefix, fd, writer, args);
    }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
            String[] args) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.dump(prefix, fd, writer, args);
        }
        else {
            target.dump(prefix, fd, writer, args);
        }
    }

    /**
     * Proxy get action bar.
     *
     * @return the action bar
     */
    public ActionBar proxyGetActionBar() {
        return super.getActionBar();
    }
    @Override public ActionBar getActionBar() {
        // Never forwarded: both this override and proxyGetActionBar return the framework action
        // bar.
        return super.getActionBar();
    }

    /**
     * Proxy get fragment manager.
     *
     * @return the fragment manager
     */
    public FragmentManager proxyGetFragmentManager() {
        return super.getFragmentManager();
    }
    @Override public FragmentManager getFragmentManager() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getFragmentManager();
        }
        return target.getFragmentManager();
    }

    /**
     * Proxy get loader manager.
     *
     * @return the loader manager
     */
    public LoaderManager proxyGetLoaderManager() {
        return super.getLoaderManager();
    }
    @Override public LoaderManager getLoaderManager() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.getLoaderManager();
        }
        return target.getLoaderManager();
    }


    /**
     * Proxy invalidate options menu.
     */
    public void proxyInvalidateOptionsMenu() {
        super.invalidateOptionsMenu();
    }
    @Override public void invalidateOptionsMenu() {
        target.invalidateOptionsMenu();
    }

    /**
     * Proxy is changing configurations.
     *
     * @return true, if successful
     */
    public boolean proxyIsChangingConfigurations() {
        return super.isChangingConfigurations();
    }
    @Override public boolean isChangingConfigurations() {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            return super.isChangingConfigurations();
        }
        return target.isChangingConfigurations();
    }


    /**
     * Proxy on action mode finished.
     *
     * @param mode the mode
     */
    public void proxyOnActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
    }
    @Override public void onActionModeFinished(ActionMode mode) {
        target.onActionModeFinished(mode);
    }


    /**
     * Proxy on action mode started.
     *
     * @param mode the mode
     */
    public void proxyOnActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }
    @Override public void onActionModeStarted(ActionMode mode) {
        target.onActionModeStarted(mode);
    }


    /**
     * Proxy on attach fragment.
     *
     * @param fragment the fragment
     */
    public void proxyOnAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }
    @Override public void onAttachFragment(Fragment fragment) {
        @SuppressWarnings("deprecation")
        final IASActivity target = getTarget();
        if (target == null || disableProxy) {
            super.onAttachFragment(fragment);
        }
        else {
            target.onAttachFragment(fragment);
        }
    }


    /**
     * Proxy on key shortcut.
     *
     * @param keyCode the key code
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnKeyShortcut(int keyCode, KeyEvent event) {
        return super.onKeyShortcut(keyCode, event);
    }
    @Override public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return target.onKeyShortcut(keyCode, event);
    }


    /**
     * Proxy on window starting action mode.
     *
     * @param callback the callback
     * @return the action mode
     */
    public ActionMode proxyOnWindowStartingActionMode(ActionMode.Callback callback) {
        return super.onWindowStartingActionMode(callback);
    }
    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return target.onWindowStartingActionMode(callback);
    }


    /**
     * Proxy recreate.
     */
    public void proxyRecreate() {
        super.recreate();
    }
    @Override public void recreate() {
        target.recreate();
    }


    /**
     * Proxy set finish on touch outside.
     *
     * @param finish the finish
     */
    public void proxySetFinishOnTouchOutside(boolean finish) {
        super.setFinishOnTouchOutside(finish);
    }
    @Override public void setFinishOnTouchOutside(boolean finish) {
        target.setFinishOnTouchOutside(finish);
    }


    /**
     * Proxy start action mode.
     *
     * @param callback the callback
     * @return the action mode
     */
    public ActionMode proxyStartActionMode(ActionMode.Callback callback) {
        return super.startActionMode(callback);
    }
    @Override public ActionMode startActionMode(ActionMode.Callback callback) {
        return target.startActionMode(callback);
    }


    /**
     * Proxy start activities.
     *
     * @param intents the intents
     */
    public void proxyStartActivities(Intent[] intents) {
        // A null array skips remapping and is still passed to super. Each element, null or not,
        // goes to remapIntent.
        if (intents != null) {
            for (Intent intent : intents) {
                ProxyEnvironment.getInstance().remapIntent(this, intent);
            }
        }
        super.startActivities(intents);
    }
    @Override public void startActivities(Intent[] intents) {
        target.startActivities(intents);
    }


    /**
     * Proxy start activity from fragment.
     *
     * @param fragment the fragment
     * @param intent the intent
     * @param requestCode the request code
     */
    public void proxyStartActivityFromFragment(Fragment fragment,
            Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
    }
    @Override public void startActivityFromFragment(Fragment fragment,
            Intent intent, int requestCode) {
        // Unlike the other start overrides, this one remaps the intent itself before forwarding.
        // proxyStartActivityFromFragment then passes the intent to super without remapping it.
        final ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        proxyEnv.remapIntent(this, intent);

        target.startActivityFromFragment(fragment, intent, requestCode);
    }


    /**
     * Proxy dispatch generic motion event.
     *
     * @param ev the ev
     * @return true, if successful
     */
    public boolean proxyDispatchGenericMotionEvent(MotionEvent ev) {
        return super.dispatchGenericMotionEvent(ev);
    }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return target.dispatchGenericMotionEvent(ev);
    }


    /**
     * Proxy on generic motion event.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean proxyOnGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return target.onGenericMotionEvent(event);
    }

    /**
     * Proxy on trim memory.
     *
     * @param level the level
     */
    public void proxyOnTrimMemory(int level) {
        super.onTrimMemory(level);
    }
    @Override public void onTrimMemory(int level) {
        target.onTrimMemory(level);
    }

    /**
     * Proxy get expandable list adapter.
     *
     * @return the expandable list adapter
     */
    public ExpandableListAdapter proxyGetExpandableListAdapter() {
        return super.getExpandableListAdapter();
    }
    @Override public ExpandableListAdapter getExpandableListAdapter() {
        return target.getExpandableListAdapter();
    }

    /**
     * Proxy get expandable list view.
     *
     * @return the expandable list view
     */
    public ExpandableListView proxyGetExpandableListView() {
        return super.getExpandableListView();
    }
    @Override public ExpandableListView getExpandableListView() {
        return target.getExpandableListView();
    }

    /**
     * Proxy get selected id.
     *
     * @return the selected id
     */
    public long proxyGetSelectedId() {
        return super.getSelectedId();
    }
    @Override public long getSelectedId() {
        return target.getSelectedId();
    }

    /**
     * Proxy get selected position.
     *
     * @return the selected position
     */
    public long proxyGetSelectedPosition() {
        return super.getSelectedPosition();
    }
    @Override public long getSelectedPosition() {
        return target.getSelectedPosition();
    }

    @Override public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // Expandable list callbacks read the target field directly, so they need onCreate to have
        // created the target first.
        return target.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    @Override public void onGroupCollapse(int groupPosition) {
        target.onGroupCollapse(groupPosition);
    }

    @Override public void onGroupExpand(int groupPosition) {
        target.onGroupExpand(groupPosition);
    }

    /**
     * Proxy set list adapter.
     *
     * @param adapter the adapter
     */
    public void proxySetListAdapter(ExpandableListAdapter adapter) {
        super.setListAdapter(adapter);
    }
    @Override public void setListAdapter(ExpandableListAdapter adapter) {
        target.setListAdapter(adapter);
    }

    /**
     * Proxy set selected child.
     *
     * @param groupPosition the group position
     * @param childPosition the child position
     * @param shouldExpandGroup the should expand group
     * @return true, if successful
     */
    public boolean proxySetSelectedChild(int groupPosition, int childPosition,
            boolean shouldExpandGroup) {
        return super.setSelectedChild(groupPosition, childPosition, shouldExpandGroup);
    }
    @Override public boolean setSelectedChild(int groupPosition, int childPosition,
            boolean shouldExpandGroup) {
        return target.setSelectedChild(groupPosition, childPosition, shouldExpandGroup);
    }

    /**
     * Proxy set selected group.
     *
     * @param groupPosition the group position
     */
    public void proxySetSelectedGroup(int groupPosition) {
        super.setSelectedGroup(groupPosition);
    }
    @Override public void setSelectedGroup(int groupPosition) {
        target.setSelectedGroup(groupPosition);
    }


    /**
     * Proxy start activities.
     *
     * @param intents the intents
     * @param options the options
     */
    public void proxyStartActivities(Intent[] intents, Bundle options) {
        if (intents != null) {
            for (Intent intent : intents) {
                // This overload calls the one-argument remapIntent, without this activity, unlike
                // proxyStartActivities(Intent[]) above.
                ProxyEnvironment.getInstance().remapIntent(intent);
            }
        }
        super.startActivities(intents, options);
    }
    @Override public void startActivities(Intent[] intents, Bundle options) {
        target.startActivities(intents, options);
    }
    

    /**
     * Proxy start activity.
     *
     * @param intent the intent
     * @param options the options
     */
    public void proxyStartActivity(Intent intent, Bundle options) {
        // A null intent skips remapping and is still passed to super.startActivity.
        if (intent != null) {
            ProxyEnvironment.getInstance().remapIntent(intent);
        }
        super.startActivity(intent, options);
    }
    @Override public void startActivity(Intent intent, Bundle options) {
        target.startActivity(intent, options);
    }


    /**
     * Proxy finish affinity.
     */
    public void proxyFinishAffinity() {
        super.finishAffinity();
    }
    @Override public void finishAffinity() {
        target.finishAffinity();
    }


    /**
     * Proxy get parent activity intent.
     *
     * @return the parent activity intent
     */
    public Intent proxyGetParentActivityIntent() {
        // The parent intent comes from the environment, keyed by the target's class name, not from
        // super.getParentActivityIntent. It uses the target field directly, so the target must
        // already exist.
        return ProxyEnvironment.getInstance().getParentActivityIntent(target.getClass().getName());
    }
    @Override public Intent getParentActivityIntent() {
        return target.getParentActivityIntent();
    }


    /**
     * Proxy on navigate up.
     *
     * @return true, if successful
     */
    public boolean proxyOnNavigateUp() {
        return super.onNavigateUp();
    }
    @Override public boolean onNavigateUp() {
        return target.onNavigateUp();
    }


    /**
     * Proxy navigate up to.
     *
     * @param upIntent the up intent
     * @return true, if successful
     */
    public boolean proxyNavigateUpTo(Intent upIntent) {
        return super.navigateUpTo(upIntent);
    }
    @Override public boolean navigateUpTo(Intent upIntent) {
        return target.navigateUpTo(upIntent);
    }


    /**
     * Proxy navigate up to from child.
     *
     * @param child the child
     * @param upIntent the up intent
     * @return true, if successful
     */
    public boolean proxyNavigateUpToFromChild(Activity child, Intent upIntent) {
        return super.navigateUpToFromChild(child, upIntent);
    }
    @Override public boolean navigateUpToFromChild(Activity child, Intent upIntent) {
        return target.navigateUpToFromChild(child, upIntent);
    }


    @Override
    public ClassLoader getClassLoader() {
        // Every class lookup through this activity's context uses the dex class loader, so classes
        // that only that loader knows can be resolved by the framework.
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        return proxyEnv.getDexClassLoader();
    }

    @Override
    public Resources getResources() {
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        Resources resources;
        // When the environment has no target resources, plain super resources are used and no
        // ResourcesProxy is built.
        if (proxyEnv.getTargetResources() != null) {
            // Built once and cached. Later calls reuse the first ResourcesProxy even if the
            // environment later returns a different target Resources object. If target resources
            // become null, the code returns to super resources without clearing the cache.
            if (resourcesProxy == null) {
                resourcesProxy = new ResourcesProxy(proxyEnv.getTargetResources(), super.getResources());
            }
            resources = resourcesProxy;
        } else
            resources = super.getResources();
        return resources;
    }

    @Override 
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Takes the package name from super, not from an override, so the value is this activity's
        // own package.
        final String shellPackageName = super.getPackageName();
        final String targetPackageName = ProxyEnvironment.getInstance().getTargetPackageName();
        // Replaces every occurrence of the activity's package name with the target package name,
        // so preference files named after one package resolve to the other. For example, with
        // package "a.b" and target package "x.y", "a.b_prefs" becomes "x.y_prefs", while
        // "settings" stays unchanged. A null name throws NullPointerException.
        final String mappedName = name.replace(shellPackageName, targetPackageName);
        return super.getSharedPreferences(mappedName, mode);
    }

}
