/*
 * Hosts a wallpaper service class loaded at runtime, acting as the real WallpaperService for it.
 * onCreate resolves the target class name for this proxy's runtime class via ProxyEnvironment,
 * loads and instantiates it with the dex class loader, and gives it this proxy before any target
 * callback runs. Public overrides forward lifecycle, context and engine creation to the target,
 * while proxyXxx methods call the WallpaperService superclass directly. Started intents pass
 * through unmapIntent on the way in and outgoing intents through remapIntent. Class loader,
 * resources, assets and shared preferences are not overridden here, so they come from the base
 * class.
 */
package com.norvanor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.norvanor.adapters.ServiceProxyAdapter;
import com.norvanor.callbacks.ServiceLifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Proxy class for {@code IASWallpaperService}. All calls are forwarded on to the target service.
 * @see IASWallpaperService
 */
public class WallpaperServiceProxy extends WallpaperService implements ServiceProxyAdapter {
	
	/**
	 * Target class name manifest meta-data name
	 */
	public static final String META_DATA_NAME = "target";

	/**
	 * Taken from ProxyEnvironment in onCreate and possibly null, hence the null checks before each
	 * of the create, start, start-command and destroy notifications.
	 */
	private ServiceLifecycleCallback lifecycleCallback;
	/**
	 * Assigned once in onCreate and used by every forwarding override, including onCreateEngine.
	 */
	private IASWallpaperService target;
	
	/**
	 * Constructor
	 */
	public WallpaperServiceProxy() {
	}
	
	@Override
	public void onCreate() {
		ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
		// Stops creation early when the environment reports a failed state, including its error
		// text in the message.
		if(proxyEnv.isProxyEnvInvalid()) {
			throw new IllegalStateException("ProxyEnvironment is in a failed state: "+proxyEnv.getProxyEnvError());
		}
		lifecycleCallback  = proxyEnv.getServiceLifecycleCallback();
		String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());
		try {
			// asSubclass rejects a loaded class that does not implement IASWallpaperService with
			// ClassCastException; newInstance requires an accessible no-argument constructor.
			Class<? extends IASWallpaperService> targetClass = proxyEnv.getDexClassLoader().loadClass(targetClassName).asSubclass(IASWallpaperService.class);
			target = targetClass.newInstance();
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		} catch (InstantiationException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IllegalAccessException exp) {
			throw new RuntimeException(exp.getMessage(), exp);
		}
		// Linking the target to its proxy first lets the target use the proxyXxx methods from
		// inside its own onCreate.
		target.setServiceProxy(this);
		
		if(lifecycleCallback != null) lifecycleCallback.onServiceCreate(this);

		// The base onCreate runs after the lifecycle callback and before the target's onCreate.
		super.onCreate();
		target.onCreate();
	}

	@Override
	public Service getService() {
		return this;
	}
	
	/**
	 * Calls the superclass directly, skipping the forwarding override of the same name; every
	 * proxyXxx method here follows this pattern.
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
		// Notifies the callback, then the target; super.onDestroy runs only if proxyOnDestroy is
		// invoked.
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
		// Unlike onStart and onStartCommand, the rebind intent reaches the target without passing
		// through unmapIntent.
		target.onRebind(intent);
	}

	@Override
	public void proxyOnStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The intent is unmapped before both the lifecycle callback and the target see it.
		ProxyEnvironment.getInstance().unmapIntent(this, intent);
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
		// Outgoing intents are passed to remapIntent before the framework call, so the system
		// receives the remapped form.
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
		// A null array skips remapping and goes to super unchanged; each element is remapped with
		// this service as context.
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
				// Uses the single-argument remapIntent overload, which does not receive the
				// service.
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
		// A null intent skips remapping and reaches super.startActivity as is.
		if(intent != null) {
			ProxyEnvironment.getInstance().remapIntent(intent);
		}
		super.startActivity(intent, options);
		
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		target.startActivity(intent, options);
	}

	@Override
	public Engine onCreateEngine() {
		// The wallpaper engine is produced entirely by the target; the proxy returns it unchanged.
		return target.onCreateEngine();
	}

}
