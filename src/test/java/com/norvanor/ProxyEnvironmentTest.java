/*
 * Tests how ProxyEnvironment sets itself up in each kind of process. runAs rewrites the shadow
 * ActivityManager's process list so that the current pid reports a chosen process name. The
 * environment is a static singleton, so reset clears it by reflection after each test;
 * DeveloperModeTest reuses reset. The tests cover the default process, a placeholder process whose
 * target was parsed and activated beforehand, and a placeholder process whose shell carries the
 * demo in its assets.
 */
package com.norvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.SharedPreferences;

import com.norvanor.install.InstallPipelineTest;
import com.norvanor.install.mapping.apk.IAPTargetMapping;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProxyEnvironmentTest {

    /**
     * The ":placeholder" suffix names a separate process of the app's package, as opposed to the
     * default process.
     */
    public static final String PLACEHOLDER_PROCESS = "com.norvanor.devappsdirect:placeholder";

    /** From here on the test runs as the given process of the app. */
    public static void runAs(String processName) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = processName;
        // The entry carries this process's own pid, so a lookup by the current pid finds
        // processName.
        info.pid = android.os.Process.myPid();
        Context app = RuntimeEnvironment.getApplication();
        // setProcesses replaces the whole list, so this is the only process reported.
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** The environment is one per process; each test starts a process anew. */
    @After
    public void endProcess() throws Exception {
        reset();
    }

    public static void reset() throws Exception {
        // The field is private and static: reflection opens it, and set(null, null) takes no
        // receiver and stores null.
        Field instance = ProxyEnvironment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theDefaultProcessRunsTheShellsOwnApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationProxy);
        // The default process is not managed: no environment, and DevAppsDirectApplication ran.
        assertFalse(ProxyEnvironment.isInitalized());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("org.norvanor.ANALYTICS_INFO_PREF", Context.MODE_PRIVATE);
        // The empty default fails the check, so a non-empty value shows the shell's own
        // application stored it.
        assertTrue(prefs.getString("ANALYTICS_INFO_KEY", "").length() > 0);
        assertTrue(prefs.getBoolean("UPGRADE_TO_IAP_CLEAR_CACHE", false));

        // A shell that declares no meta-data at all is not managed either.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = null;
        // With the meta-data bundle removed, initialize returns false rather than setting up an
        // environment.
        assertFalse(ProxyEnvironment.initialize(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPlaceholderProcessRunsTheActivatedTarget() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The demo is parsed and activated in the default process first; only then does the test
        // switch to the placeholder process and initialize.
        ProxyEnvironment.parseIAP(app, InstallPipelineTest.download("sample.iap"));
        assertTrue(ProxyEnvironment.activateTarget(app, "com.norvanor.sample").isActive());

        runAs(PLACEHOLDER_PROCESS);
        ProxyEnvironment.initialize(app);

        ProxyEnvironment env = ProxyEnvironment.getInstance();
        assertFalse(env.getProxyEnvError(), env.isProxyEnvInvalid());
        assertEquals("com.norvanor.sample", env.getTargetPackageName());
        // The placeholder component's class name resolves to the target activity it was mapped to.
        assertEquals("com.norvanor.sample.MainActivity", env.getTargetNameByComponentName("com.norvanor.proxy.ActivityProxy1"));
    }

    /** Starts the placeholder process of a shell whose assets are those of the given package. */
    private static void startBundling(String assets) throws Exception {
        // addAssetPath is not public API, so it is reached by reflection; the path points at a
        // test resource under /iap.
        final AssetManager bundled = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(bundled,
                new File(ProxyEnvironmentTest.class.getResource("/iap/" + assets).toURI()).getAbsolutePath());
        runAs(PLACEHOLDER_PROCESS);
        // Only getAssets is overridden, so the environment sees the bundled file while every other
        // call goes to the real application.
        ProxyEnvironment.initialize(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return bundled;
            }
        });
    }

    @Test
    public void aBundledTargetIsInstalledOnTheFirstStartOfAPlaceholderProcess() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Registers stats for the files directory (100000 blocks, 50000 free, 50000 available) so
        // the install runs against a file system that reports free space.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        // A shell that bundles a file that isn't a demo says why.
        startBundling("bundled-broken.ap_");
        assertTrue(ProxyEnvironment.getInstance().isProxyEnvInvalid());
        assertTrue(ProxyEnvironment.getInstance().getProxyEnvError(),
                ProxyEnvironment.getInstance().getProxyEnvError().contains("Failed to parse IAP"));
        // Cleared between the two starts, since the environment exists once per process.
        reset();

        // A shell that bundles the sample demo among its assets.
        startBundling("bundled.ap_");
        assertEquals("com.norvanor.sample", ProxyEnvironment.getInstance().getTargetPackageName());
        // After the install the target's mapping is stored and active, and it is read back through
        // IAPTargetMapping.
        assertTrue(IAPTargetMapping.getTargetMapping(app, "com.norvanor.sample").isActive());
    }
}
