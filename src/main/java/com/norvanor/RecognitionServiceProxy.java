/*
 * A speech RecognitionService shell that, when created, asks the ProxyEnvironment singleton which
 * class backs it, loads that class through the environment's dex class loader and instantiates it
 * as an IASRecognitionService target. Service, context and recognition callbacks are then
 * forwarded to the target. Each forwarded method has a proxy-prefixed twin that calls the
 * superclass implementation, so the base behavior stays reachable through the ServiceProxyAdapter
 * interface. The twins that bind, start or stop services or start activities first remap the
 * outgoing intents. Incoming start intents are unmapped before the target sees them, and an
 * optional ServiceLifecycleCallback is told of create, start, start-command and destroy events.
 */
package com.norvanor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognitionService;

import com.norvanor.adapters.ServiceProxyAdapter;
import com.norvanor.callbacks.ServiceLifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class RecognitionServiceProxy extends RecognitionService implements ServiceProxyAdapter {

	public static final String META_DATA_NAME = "target";

	/**
	 * Assigned in onCreate; every forwarding method below dereferences it, so none of them can run
	 * before onCreate has loaded the class.
	 */
	private IASRecognitionService target;

	/**
	 * May be null, in which case the lifecycle notifications below are skipped.
	 */
	private ServiceLifecycleCallback lifecycleCallback;

	@Override
	public void onCreate() {
		// target loading
		ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
		// Fails fast before any class loading, so a broken environment surfaces as an
		// IllegalStateException carrying the recorded error rather than a later loading failure.
		if (proxyEnv.isProxyEnvInvalid()) {
			throw new IllegalStateException("ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());
		}

		lifecycleCallback = proxyEnv.getServiceLifecycleCallback();

		// The lookup key is this proxy's own fully qualified class name, so each proxy class
		// resolves to one target class name.
		String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());

		try {
			// asSubclass throws an uncaught ClassCastException if the loaded class does not extend
			// IASRecognitionService, and newInstance needs an accessible no-argument constructor.
			Class<? extends IASRecognitionService> targetClass = proxyEnv.getDexClassLoader().loadClass(targetClassName)
					.asSubclass(IASRecognitionService.class);
			target = targetClass.newInstance();
		} catch (ClassNotFoundException ex) {
			// All three checked failures are rethrown unchecked with the original as cause, which
			// aborts service creation.
			throw new RuntimeException(ex.getMessage(), ex);
		} catch (InstantiationException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IllegalAccessException exp) {
			throw new RuntimeException(exp.getMessage(), exp);
		}

		// The target receives this proxy before any of its callbacks run, so it can already call
		// the proxy-prefixed methods from its own onCreate.
		target.setServiceProxy(this);

		// The callback sees the proxy after the target exists but before super.onCreate and
		// target.onCreate have run.
		if (lifecycleCallback != null) {
			lifecycleCallback.onServiceCreate(this);
		}

		// proxy to super
		super.onCreate();

		// target
		target.onCreate();

	}

	@Override
	public Service getService() {
		// Hands out this proxy as the real Service instance behind the adapter interface.
		return this;
	}

	/**
	 * Calls super.onConfigurationChanged
	 */
	@Override
	public void proxyOnConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forwarding replaces the superclass call here and in the methods below;
		// super.onConfigurationChanged runs only if proxyOnConfigurationChanged is invoked.
		target.onConfigurationChanged(newConfig);
	}

	/**
	 * This method can be used to invoke the super.onDestroy().
	 */
	@Override
	public void proxyOnDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroy() {

		// The callback is notified before the target's onDestroy; super.onDestroy is not called
		// here and runs only through proxyOnDestroy.
		if (lifecycleCallback != null) {
			lifecycleCallback.onServiceDestroy(this);
		}

		target.onDestroy();
	}

	/**
	 * Calls super.onLowMemory()
	 */
	@Override
	public void proxyOnLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onLowMemory() {

		target.onLowMemory();

	}

	/**
	 * Calls super.onRebind(intent)
	 */
	@Override
	public void proxyOnRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onRebind(Intent intent) {

		target.onRebind(intent);

	}

	/**
	 * Calls super.onStart(intent, startId)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void proxyOnStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * The incoming intent is unmapped before both the lifecycle callback and the target see it, so
	 * both observe the same unmapped intent.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {

		// unmap intent
		ProxyEnvironment.getInstance().unmapIntent(this, intent);

		if (lifecycleCallback != null) {
			lifecycleCallback.onServiceStart(this, intent, startId);
		}

		target.onStart(intent, startId);

	}

	@Override
	public boolean proxyOnUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// The returned flag comes from the target, and by the Service contract a true result is
		// what makes the system later deliver onRebind.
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
		// Finalization of the proxy is passed to the target's finalize; the proxy's own
		// super.finalize runs only through proxyFinalize.
		target.finalize();
	}

	@Override
	public PackageManager proxyGetPackageManager() {
		return super.getPackageManager();
	}

	@Override
	public PackageManager getPackageManager() {
		// Any caller of getPackageManager on this service receives whatever the target returns;
		// proxyGetPackageManager returns the superclass result.
		return target.getPackageManager();
	}

	@Override
	public boolean proxyBindService(Intent service, ServiceConnection conn, int flags) {
		// map intent
		ProxyEnvironment.getInstance().remapIntent(this, service);

		return super.bindService(service, conn, flags);
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return target.bindService(service, conn, flags);
	}

	@Override
	public ComponentName proxyStartService(Intent service) {
		// remap intent
		ProxyEnvironment.getInstance().remapIntent(this, service);

		return super.startService(service);
	}

	@Override
	public ComponentName startService(Intent service) {

		return target.startService(service);

	}

	@Override
	public boolean proxyStopService(Intent name) {
		// remap intent
		ProxyEnvironment.getInstance().remapIntent(this, name);

		return super.stopService(name);
	}

	@Override
	public boolean stopService(Intent name) {

		return target.stopService(name);

	}

	@Override
	public void proxyStartActivity(Intent intent) {
		// remap intent
		ProxyEnvironment.getInstance().remapIntent(this, intent);

		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent) {

		target.startActivity(intent);

	}

	/**
	 * Invokes super.onStartCommand(intent,flags,startId)
	 */
	@Override
	public int proxyOnStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * As in onStart, the intent is unmapped first; the restart-mode code returned to the system
	 * comes from the target.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// unmap intent
		ProxyEnvironment.getInstance().unmapIntent(this, intent);

		if (lifecycleCallback != null) {
			lifecycleCallback.onServiceStartCommand(this, intent, flags, startId);
		}

		return target.onStartCommand(intent, flags, startId);

	}

	@Override
	public void proxyStartActivities(Intent[] intents) {
		// A null array skips remapping and goes straight to super; otherwise each element is
		// remapped with this service as context.
		if (intents != null) {
			for (Intent intent : intents) {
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
		if (intents != null) {
			for (Intent intent : intents) {
				// This overload and the options variant of proxyStartActivity call the
				// one-argument remapIntent, without passing the service.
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
		// A null intent skips remapping but is still passed on to super.startActivity.
		if (intent != null) {
			ProxyEnvironment.getInstance().remapIntent(intent);
		}

		super.startActivity(intent, options);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		target.startActivity(intent, options);
	}

	/*
	 * RecognitionService methods
	 */

	@Override
	protected void onCancel(Callback listener) {
		// The three recognition hooks are plain forwards: the Callback listener reaches the target
		// unchanged, and the proxy keeps no recognition state of its own.
		target.onCancel(listener);
	}

	@Override
	protected void onStartListening(Intent recognizerIntent, Callback listener) {
		target.onStartListening(recognizerIntent, listener);
	}

	@Override
	protected void onStopListening(Callback listener) {
		target.onStopListening(listener);
	}

}
