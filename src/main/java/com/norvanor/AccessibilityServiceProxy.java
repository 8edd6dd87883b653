/*
 * Stands in as the declared accessibility service. On creation it loads a target object from the
 * ProxyEnvironment's dex class loader, chosen by this class's name, and then hands most platform
 * callbacks to it. Each overridden callback forwards to the target. The matching proxy-prefixed
 * method calls the AccessibilityService superclass version, so the target can reach base behaviour
 * without re-entering its own override. Outgoing intents go through remapIntent before the
 * platform sees them, and incoming start intents go through unmapIntent before the target does.
 * The target field is set only in onCreate, so every forwarding method relies on onCreate having
 * run first.
 */
package com.norvanor;

import android.accessibilityservice.AccessibilityService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

import com.norvanor.adapters.AccessibilityServiceProxyAdapter;
import com.norvanor.callbacks.ServiceLifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class AccessibilityServiceProxy extends AccessibilityService
    implements AccessibilityServiceProxyAdapter
{
    /**
     * Receives the forwarded callbacks; null until onCreate loads it.
     */
    private IASAccessibilityService target;
    /**
     * Optional observer supplied by the ProxyEnvironment; it may be null, so each use is guarded.
     */
    private ServiceLifecycleCallback lifecycleCallback;

    /** The constructor that the platform calls. */
    public AccessibilityServiceProxy() {
        super();
    }

    /**
     * The argument is ignored; this behaves like the no-argument constructor.
     */
    public AccessibilityServiceProxy(String dummycon) {
        super();
    }

    @Override
    public void onCreate() {
        ProxyEnvironment proxyEnv = ProxyEnvironment.getInstance();
        
        // Creation stops here when the environment reports a failure, and the exception carries
        // the environment's stored error text.
        if (proxyEnv.isProxyEnvInvalid()) {
            throw new IllegalStateException(
                "ProxyEnvironment is in a failed state: " + proxyEnv.getProxyEnvError());
        }
        
        this.lifecycleCallback = proxyEnv.getServiceLifecycleCallback();
        // The lookup key is the runtime class name, so each proxy subclass declared to the
        // platform can map to a different target class.
        String targetClassName = proxyEnv.getTargetNameByComponentName(this.getClass().getName());

        try {
            // asSubclass rejects a loaded class of the wrong type with a ClassCastException. The
            // three checked reflection failures are rethrown unchecked with the same message, so a
            // bad mapping aborts service creation.
            Class<? extends IASAccessibilityService> targetClass =
                proxyEnv.getDexClassLoader().loadClass(targetClassName)
                    .asSubclass(IASAccessibilityService.class);
            this.target = targetClass.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (InstantiationException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IllegalAccessException exp) {
            throw new RuntimeException(exp.getMessage(), exp);
        }
        
        // The order matters: the target gets its back-reference, then the callback is told, then
        // the platform onCreate runs, and only then the target's onCreate. This lets the target
        // call through the proxy from its own onCreate.
        this.target.setServiceProxy(this);
        if (this.lifecycleCallback != null) { this.lifecycleCallback.onServiceCreate(this); }
        super.onCreate();
        this.target.onCreate();
    }

    @Override
    public Service getService() {
        return this;
    }
    
    /**
     * Proxy-prefixed methods like this one call the superclass directly, so the target can get
     * default behaviour without looping back into the forwarding override below.
     */
    @Override
    public void proxyOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        this.target.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void proxyOnDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroy() {
        // The callback hears of destruction before the target does. The base onDestroy runs only
        // if the target calls proxyOnDestroy.
        if (this.lifecycleCallback != null) { this.lifecycleCallback.onServiceDestroy(this); }
        this.target.onDestroy();
    }
    
    @Override
    public void proxyOnLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public void onLowMemory() {
        this.target.onLowMemory();
    }
    
    @Override
    public void proxyOnRebind(Intent intent) {
        super.onRebind(intent);
    }
    
    @Override
    public void onRebind(Intent intent) {
        this.target.onRebind(intent);
    }

    @Override
    public void proxyOnStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        // The intent is passed to unmapIntent first, so the callback and the target both see the
        // unmapped form.
        ProxyEnvironment.getInstance().unmapIntent(this, intent);
        if (this.lifecycleCallback != null) { this.lifecycleCallback.onServiceStart(this, intent, startId); }
        this.target.onStart(intent, startId);
    }
    
    @Override
    public boolean proxyOnUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // The unbind result, which tells the platform whether to call onRebind later, comes
        // entirely from the target.
        return this.target.onUnbind(intent);
    }
    
    @Override
    public void proxyDump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }
    
    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        this.target.dump(fd, writer, args);
    }
    
    @Override
    public void proxyFinalize() throws Throwable {
        super.finalize();
    }
    
    @Override
    protected void finalize() throws Throwable {
        this.target.finalize();
    }    
    
    @Override
    public PackageManager proxyGetPackageManager() {
        return super.getPackageManager();
    }    
    
    @Override
    public PackageManager getPackageManager() {
        // The target decides which PackageManager the service reports; proxyGetPackageManager
        // gives it the platform one.
        return this.target.getPackageManager();
    }
    
    @Override
    public boolean proxyBindService(Intent service, ServiceConnection conn, int flags) {
        // The intent is remapped in place with this service as context before the platform binds.
        // This happens only on the proxy path, which the target reaches from its own bindService.
        ProxyEnvironment.getInstance().remapIntent(this, service);        
        return super.bindService(service, conn, flags);
    }
    
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return this.target.bindService(service, conn, flags);
    }

    @Override
    public ComponentName proxyStartService(Intent service) {
        ProxyEnvironment.getInstance().remapIntent(this, service);        
        return super.startService(service);        
    }
    
    @Override
    public ComponentName startService(Intent service) {
        return this.target.startService(service);
    }
    
    @Override
    public boolean proxyStopService(Intent name) {
        ProxyEnvironment.getInstance().remapIntent(this, name);        
        return super.stopService(name);
    }
    
    @Override
    public boolean stopService(Intent name) {
        return this.target.stopService(name);
    }
    
    @Override
    public void proxyStartActivity(Intent intent) {
        ProxyEnvironment.getInstance().remapIntent(this, intent);
        super.startActivity(intent);
    }
    
    @Override
    public void startActivity(Intent intent) {
        this.target.startActivity(intent);
    }

    @Override
    public int proxyOnStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ProxyEnvironment.getInstance().unmapIntent(this, intent);
        if (this.lifecycleCallback != null) { this.lifecycleCallback.onServiceStartCommand(this, intent, flags, startId); }
        // The start mode returned to the platform is whatever the target returns, after the same
        // unmapping and callback steps as onStart.
        return this.target.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void proxyStartActivities(Intent[] intents) {
        // A null array skips remapping and goes straight to the superclass; otherwise each element
        // is remapped before the batch is started.
        if (intents != null) {
            for (Intent intent : intents) {
                ProxyEnvironment.getInstance().remapIntent(this, intent);
            }
        }
        super.startActivities(intents);
    }
    
    @Override
    public void startActivities(Intent[] intents) {
        this.target.startActivities(intents);
    }
    
    @Override
    public void proxyOnTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.target.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void proxyOnTrimMemory(int level) {
        super.onTrimMemory(level);
    }
    
    @Override
    public void onTrimMemory(int level) {
        this.target.onTrimMemory(level);
    }
    
    @Override
    public void proxyStartActivities(Intent[] intents, Bundle options) {
        // This overload calls the single-argument remapIntent, without passing this service.
        if (intents != null) {
            for (Intent intent : intents) {
                ProxyEnvironment.getInstance().remapIntent(intent);
            }
        }
        super.startActivities(intents, options);
    }
    
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        this.target.startActivities(intents, options);
    }
    
    @Override
    public void proxyStartActivity(Intent intent, Bundle options) {
        // A null intent reaches the superclass without remapping.
        if (intent != null) {
            ProxyEnvironment.getInstance().remapIntent(intent);
        }
        super.startActivity(intent, options);
    }
    
    @Override
    public void startActivity(Intent intent, Bundle options) {
        this.target.startActivity(intent, options);        
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Accessibility events go to the target with no lifecycle callback involved.
        this.target.onAccessibilityEvent(event);
    }

    @Override
    public void onInterrupt() {
        this.target.onInterrupt();
    }

    @Override
    public void proxyOnServiceConnected() {
        super.onServiceConnected();
    }
    
    @Override
    protected void onServiceConnected() {
        // The base onServiceConnected runs only when the target calls proxyOnServiceConnected.
        this.target.onServiceConnected();
    }
    
}
