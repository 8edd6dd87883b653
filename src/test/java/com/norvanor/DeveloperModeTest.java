/*
 * Checks developer mode end to end under Robolectric. setUp turns the shell's
 * com.norvanor.ProxyEnv flag off and registers one proxy of each kind, naming a sample target, in
 * the shadow package manager. It then clears the shared event log and initializes
 * ProxyEnvironment. The test drives each proxy through Robolectric and reads back the lines the
 * sample targets write to Events.LOG. tearDown clears the static environment so every test starts
 * it again.
 */
package com.norvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.accessibility.AccessibilityEvent;

import com.norvanor.sample.Events;
import com.norvanor.sample.SampleSuggestions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Developer mode: a shell whose own components name their targets in com.norvanor.Target meta-data
 * and whose com.norvanor.ProxyEnv is false runs those targets from its own class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {

    /**
     * Taken from Robolectric in setUp, so each test works on the application of its own run.
     */
    private Application app;

    /**
     * Fills the fields a package manager entry needs so it belongs to the app's own package and
     * process, names the proxy class, and stores the target class name under com.norvanor.Target;
     * the same info object comes back, so one helper serves activities, services and providers.
     */
    private <T extends ComponentInfo> T component(T info, Class<?> proxy, String target) {
        info.packageName = app.getPackageName();
        info.processName = app.getPackageName();
        info.name = proxy.getName();
        info.applicationInfo = app.getApplicationInfo();
        info.metaData = new Bundle();
        info.metaData.putString("com.norvanor.Target", target);
        return info;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With ProxyEnv set to false in the application's meta-data, the environment runs in
        // developer mode, as the first assertion of the test checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putBoolean("com.norvanor.ProxyEnv", false);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(
                component(new ActivityInfo(), ActivityProxy.class, "com.norvanor.sample.SecondActivity"));
        shadowOf(app.getPackageManager()).addOrUpdateService(
                component(new ServiceInfo(), ServiceProxy.class, "com.norvanor.sample.SampleService"));
        shadowOf(app.getPackageManager()).addOrUpdateService(
                component(new ServiceInfo(), AccessibilityServiceProxy.class, "com.norvanor.sample.SampleAccessibility"));
        shadowOf(app.getPackageManager()).addOrUpdateService(
                component(new ServiceInfo(), RecognitionServiceProxy.class, "com.norvanor.sample.SampleRecognition"));
        shadowOf(app.getPackageManager()).addOrUpdateService(
                component(new ServiceInfo(), WallpaperServiceProxy.class, "com.norvanor.sample.SampleWallpaper"));
        // A provider entry also needs an authority, and the test registers and queries the proxy
        // by SampleSuggestions.AUTHORITY.
        ProviderInfo provider = component(new ProviderInfo(), SearchRecentSuggestionsProviderProxy.class,
                "com.norvanor.sample.SampleSuggestions");
        provider.authority = SampleSuggestions.AUTHORITY;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        // Events.LOG is static and outlives a test, so it is emptied here; this lets the check at
        // index 0 see the activity's first event.
        Events.LOG.clear();
        // Called only after every entry above is registered, so the environment starts from the
        // finished package manager state.
        ProxyEnvironment.initialize(app);
    }

    @After
    public void tearDown() throws Exception {
        // The shared helper clears ProxyEnvironment's static instance so the next test does not
        // reuse this one.
        ProxyEnvironmentTest.reset();
    }

    @Test
    public void theShellsOwnComponentsRunTheirTargets() throws Exception {
        assertTrue(!ProxyEnvironment.getInstance().isProxyEnv());

        Intent intent = new Intent().setComponent(new ComponentName(app, ActivityProxy.class)).putExtra("greeting", "hey");
        // setup() takes the activity through create, start and resume; the proxy hands the intent
        // with its greeting extra to SecondActivity.
        Robolectric.buildActivity(ActivityProxy.class, intent).setup();
        // Only a prefix is checked, since the logged line may go on after the greeting.
        assertTrue(Events.LOG.toString(), Events.LOG.get(0).startsWith("second created with hey"));

        // startCommand passes flags 0 and start id 1, which is enough to reach the target's start
        // handling.
        Robolectric.buildService(ServiceProxy.class).create().startCommand(0, 1);
        // The shell's own package manager serves in developer mode.
        assertTrue(Events.LOG.toString(), Events.LOG.contains("service started in ApplicationPackageManager"));

        AccessibilityServiceProxy accessibility = Robolectric.buildService(AccessibilityServiceProxy.class).create().get();
        // The event is passed to the proxy directly; the target logs its type, which the assertion
        // below matches.
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertTrue(Events.LOG.toString(), Events.LOG.contains("accessibility created in com.norvanor.devappsdirect"));
        assertTrue(Events.LOG.contains("accessibility event " + AccessibilityEvent.TYPE_VIEW_CLICKED));

        RecognitionServiceProxy recognition = Robolectric.buildService(RecognitionServiceProxy.class).create().get();
        // A non-null binder shows that onBind reached the recognition target.
        assertTrue(recognition.onBind(new Intent()) != null);
        assertTrue(Events.LOG.contains("recognition created"));

        WallpaperServiceProxy wallpaper = Robolectric.buildService(WallpaperServiceProxy.class).create().get();
        assertTrue(wallpaper.onCreateEngine() != null);
        assertTrue(Events.LOG.contains("engine made"));

        // Attaches the proxy under the sample authority, so the content resolver sends the save
        // and the query below to it.
        Robolectric.setupContentProvider(SearchRecentSuggestionsProviderProxy.class, SampleSuggestions.AUTHORITY);
        new SearchRecentSuggestions(app, SampleSuggestions.AUTHORITY, SampleSuggestions.DATABASE_MODE_QUERIES)
                .saveRecentQuery("hello", null);
        // The query is saved on a background thread.
        Cursor cursor = null;
        // Polls every 20 ms for up to 5 seconds until the first row appears; if none appears, the
        // loop exits with the last empty cursor and the count check fails.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            cursor = app.getContentResolver().query(Uri.parse("content://" + SampleSuggestions.AUTHORITY + "/suggestions"),
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                break;
            }
        }
        // Exactly one row, the "hello" saved above, then its query column is read.
        assertTrue(cursor.getCount() == 1);
        assertEquals("hello", cursor.getString(cursor.getColumnIndex("query")));

        // A suggestions provider of the shell's own that names no target is the platform's, which
        // keeps one history for the app.
        Robolectric.setupContentProvider(PlainSuggestions.class, PlainSuggestions.AUTHORITY);
        // A count of 1 shows that the query saved through the target's authority is seen here as
        // well.
        assertEquals(1, app.getContentResolver().query(Uri.parse("content://" + PlainSuggestions.AUTHORITY + "/suggestions"),
                null, null, null, null).getCount());
    }

    /**
     * Registered with no com.norvanor.Target entry, so it stands for a shell provider that names
     * no target.
     */
    public static class PlainSuggestions extends SearchRecentSuggestionsProviderProxy {
        static final String AUTHORITY = "com.norvanor.devappsdirect.plain";

        public PlainSuggestions() {
            // The authority and mode are set in the constructor, before the provider is created
            // and queried.
            setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
        }
    }
}
