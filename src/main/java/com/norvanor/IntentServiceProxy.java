package com.norvanor;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;

import com.norvanor.adapters.IntentServiceProxyAdapter;
import com.norvanor.callbacks.ServiceLifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Proxy class for {@code IASIntentService}. All calls are forwarded on to the target service;
 * the intents the platform queues are handled on the IntentService's worker thread by the
 * target's onHandleIntent.
 * @see IASIntentService
 */
public class IntentServiceProxy extends IntentService implements IntentServiceProxyAdapter {
	
	/**
	 * Target class name manifest meta-data name
	 */
	public static final String META_DATA_NAME = "target";

	/**
	 * May be null. Every use checks it first, so the service runs without a lifecycle callback.
	 */
	private ServiceLifecycleCallback lifecycleCallback;
	/**
	 * Set only in onCreate. Every forwarding method assumes onCreate has already run.
	 */
	private IASIntentService target;
	/**
	 * Built on the first getResources call that finds target resources, then reused.
	 */
	private ResourcesProxy resourcesProxy;

	/**
	 * Constructor
	 */
	public IntentServiceProxy() {
		super("IntentServiceProxy");
	}
	
	/**
	 * Resolves and creates the target before anything else runs. An invalid environment raises
	 * IllegalStateException, and lookup or instantiation errors are rethrown unchecked, so the
	 * service never runs without a target.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public void onCreate() {
		ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
		if(proxyEnv.isProxyEnvInvalid()) {
			throw new IllegalStateException("ProxyEnvironment is in a failed state: "+proxyEnv.getProxyEnvError());
		}
		lifecycleCallback  = proxyEnv.getServiceLifecycleCallback();
		// The key is the runtime class name, so each proxy subclass maps to its own target.
		String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());
		try {
			// Loaded through the environment's dex class loader. asSubclass throws
			// ClassCastException if the class does not extend IASIntentService.
			Class<? extends IASIntentService> targetClass = proxyEnv.getDexClassLoader().loadClass(targetClassName).asSubclass(IASIntentService.class);
			target = targetClass.newInstance();
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		} catch (InstantiationException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IllegalAccessException exp) {
			throw new RuntimeException(exp.getMessage(), exp);
		}
		// Linked before the callback and target.onCreate, so both see a wired target.
		target.setServiceProxy(this);
		
		if(lifecycleCallback != null) lifecycleCallback.onServiceCreate(this);

		// Base Service setup finishes before the target's own onCreate.
		super.onCreate();
		target.onCreate();
	}

	@Override
	public Service getService() {
		return this;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return target.onBind(intent);
	}

	/**
	 * The proxyX methods call the Service implementation directly and bypass the overrides that
	 * forward to the target. This lets the target reach base behaviour without re-entering itself.
	 */
	@Override
	public void proxyOnConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		target.onConfigurationChanged(newConfig);
	}

	@Override
	public void proxyOnDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroy() {
		if(lifecycleCallback != null) lifecycleCallback.onServiceDestroy(this);
		target.onDestroy();
	}

	@Override
	public void proxyOnLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onLowMemory() {
		target.onLowMemory();
	}

	@Override
	public void proxyOnRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		// unmapIntent is applied to incoming intents before the target sees them. The proxyX
		// start, bind and stop methods apply remapIntent to outgoing ones before Android does.
		ProxyEnvironment.getInstance().unmapIntent(this, intent);
		target.onRebind(intent);
	}

	@Override
	public void proxyOnStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		ProxyEnvironment.getInstance().unmapIntent(this, intent);
		// The callback sees the intent after unmapping and before the target.
		if(lifecycleCallback != null) lifecycleCallback.onServiceStart(this, intent, startId);
		target.onStart(intent, startId);
	}

	@Override
	public boolean proxyOnUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return target.onUnbind(intent);
	}

	@Override
	public void proxyDump(FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(fd, writer, args);
	}

	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		target.dump(fd, writer, args);
	}

	@Override
	public void proxyFinalize() throws Throwable {
		super.finalize();
	}

	@Override
	protected void finalize() throws Throwable {
		target.finalize();
	}

	@Override
	public PackageManager proxyGetPackageManager() {
		return super.getPackageManager();
	}

	@Override
	public PackageManager getPackageManager() {
		return target.getPackageManager();
	}

	@Override
	public boolean proxyBindService(Intent service, ServiceConnection conn, int flags) {
		ProxyEnvironment.getInstance().remapIntent(this, service);
		return super.bindService(service, conn, flags);
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return target.bindService(service, conn, flags);
	}

	@Override
	public ComponentName proxyStartService(Intent service) {
		ProxyEnvironment.getInstance().remapIntent(this, service);
		return super.startService(service);
	}

	@Override
	public ComponentName startService(Intent service) {
		return target.startService(service);
	}

	@Override
	public boolean proxyStopService(Intent name) {
		ProxyEnvironment.getInstance().remapIntent(this, name);
		return super.stopService(name);
	}

	@Override
	public boolean stopService(Intent name) {
		return target.stopService(name);
	}

	@Override
	public void proxyStartActivity(Intent intent) {
		ProxyEnvironment.getInstance().remapIntent(this, intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent) {
		target.startActivity(intent);
	}

	@Override
	public int proxyOnStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ProxyEnvironment.getInstance().unmapIntent(this, intent);
		if(lifecycleCallback != null) lifecycleCallback.onServiceStartCommand(this, intent, flags, startId);
		return target.onStartCommand(intent, flags, startId);
	}

	@Override
	public void proxyStartActivities(Intent[] intents) {
		// A null array skips remapping and is passed on unchanged.
		if(intents != null) {
			for(Intent intent : intents) {
				ProxyEnvironment.getInstance().remapIntent(this, intent);
			}
		}
		super.startActivities(intents);
	}

	@Override
	public void startActivities(Intent[] intents) {
		target.startActivities(intents);
	}

	@Override
	public void proxyOnTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		target.onTaskRemoved(rootIntent);
	}

	@Override
	public void proxyOnTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onTrimMemory(int level) {
		target.onTrimMemory(level);
	}

	@Override
	public void proxyStartActivities(Intent[] intents, Bundle options) {
		if(intents != null) {
			for(Intent intent : intents) {
				ProxyEnvironment.getInstance().remapIntent(intent);
			}
		}
		super.startActivities(intents, options);
	}

	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		target.startActivities(intents, options);
	}

	@Override
	public void proxyStartActivity(Intent intent, Bundle options) {
		if(intent != null) {
			ProxyEnvironment.getInstance().remapIntent(intent);
		}
		super.startActivity(intent, options);
		
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		target.startActivity(intent, options);
	}

	/**
	 * Classes resolve through the dex class loader rather than the host's loader.
	 */
	@Override
	public ClassLoader getClassLoader() {
		return ProxyEnvironment.getInstance().getDexClassLoader();
	}

	/**
	 * When target resources exist, they are wrapped together with the host's own resources.
	 * Otherwise the host resources are returned as they are.
	 */
	@Override
	public Resources getResources() {
		Resources resources = null;
		ProxyEnvironment env = ProxyEnvironment.getInstance();
		if(env.getTargetResources() != null) {
			if(resourcesProxy == null) {
				resourcesProxy = new ResourcesProxy(env.getTargetResources(), super.getResources());
			}
			resources = resourcesProxy;
		} else {
			resources = super.getResources();
		}
		return resources;
	}

	@Override
	public AssetManager getAssets() {
		ProxyEnvironment env = ProxyEnvironment.getInstance();
		// Picks the same source as getResources, checked again on every call.
		return env.getTargetResources() != null ? env.getTargetResources().getAssets() : super.getAssets();
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		// Every occurrence of the host package name in the file name becomes the target package
		// name. With host "p.host" and target "p.plugin", "p.host_settings" becomes
		// "p.plugin_settings". A name without the host package passes through unchanged, and a
		// null name throws NullPointerException.
		String packageName = super.getPackageName();
		String mappedName = name.replace(packageName, ProxyEnvironment.getInstance().getTargetPackageName());
		return super.getSharedPreferences(mappedName, mode);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		target.onHandleIntent(intent);
	}

	@Override
	public void proxySetIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}
}
