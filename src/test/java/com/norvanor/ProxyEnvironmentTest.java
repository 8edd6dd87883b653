package com.norvanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyEnvironmentTest {

    @Test
    public void theDefaultProcessRunsTheShellsOwnApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationProxy);
        // The default process is not managed: no environment, and DevAppsDirectApplication ran.
        assertFalse(ProxyEnvironment.isInitalized());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("org.norvanor.ANALYTICS_INFO_PREF", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("ANALYTICS_INFO_KEY", "").length() > 0);
        assertTrue(prefs.getBoolean("UPGRADE_TO_IAP_CLEAR_CACHE", false));
    }
}
