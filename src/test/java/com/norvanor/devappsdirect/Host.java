package com.norvanor.devappsdirect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;

import com.norvanor.devappsdirect.service.DownloadAndRunIAPService;
import com.norvanor.devappsdirect.service.FetcherService;
import com.norvanor.devappsdirect.service.RefreshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * What the platform does for the app and Robolectric leaves to the test: the app's services are
 * created once, binding to them hands over their binders, and a started service gets its start
 * command.
 */
public final class Host {

    private static final HashMap<String, Service> services = new HashMap<String, Service>();

    private Host() {
    }

    /** Each test runs in a new app process: the theme setting is read again. */
    public static void bindServices() throws Exception {
        newProcess();
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : new Class[] { FetcherService.class, DownloadAndRunIAPService.class,
                RefreshService.class }) {
            Service created = Robolectric.setupService(service);
            services.put(service.getName(), created);
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                    created.onBind(intent));
        }
    }

    /** Forgets what the app keeps for the rest of its process: the theme setting. */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field lightTheme = MainTabActivity.class.getDeclaredField("LIGHTTHEME");
        lightTheme.setAccessible(true);
        lightTheme.set(null, null);
    }

    /** The lightness of a colour, from 0 to 1. */
    public static double lightness(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /** The lightness of the background colour of the activity's theme. */
    public static double background(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return lightness(value.data);
    }

    /** Runs the main looper once and hands started services their start commands. */
    public static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            Service service = services.get(started.getComponent().getClassName());
            if (service != null && !isBinding(started)) {
                service.onStartCommand(started, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric lists the intents of bindService among the started services too. The app binds
     * FetcherService with a BOUND_ACTIVITY extra and DownloadAndRunIAPService with none, and
     * starts them otherwise.
     */
    private static boolean isBinding(Intent intent) {
        return intent.hasExtra("BOUND_ACTIVITY") || (intent.getExtras() == null
                && DownloadAndRunIAPService.class.getName().equals(intent.getComponent().getClassName()));
    }

    /** Lets the app's main looper, services and background work run until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
            Thread.sleep(20);
        }
    }
}
