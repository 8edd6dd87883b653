/*
 * Parses the app's own manifest with PackageParser and builds a ShellContext from it. The first
 * test checks the single managed placeholder process, its proxy name and index lookups, and its
 * provider authority. It also checks that the manifest template survives
 * serializeWithoutShellManifestInfo and deserialize, and that an empty JSON object yields no
 * service metadata. The second test marks a second process as managed and moves the last activity
 * into it, so the two processes differ in activity count and initialize must throw
 * IllegalArgumentException.
 */
package com.norvanor.install.mapping.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvanor.ProxyClassEnums;
import com.norvanor.manifestparser.PackageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellContextTest {

    private static final String PROCESS = "com.norvanor.devappsdirect:placeholder";

    @Test
    public void theShellsPlaceholdersSurviveTheStoredForm() {
        PackageParser.Package shell = new PackageParser().parsePackage(RuntimeEnvironment.getApplication(), false, true, 0);
        ShellContext context = ShellContext.initialize(shell, false);

        assertEquals(1, context.getManagedProcessNames().size());
        ShellManifestInfo info = context.getShellManifestInfo(PROCESS);
        assertEquals("com.norvanor.proxy.ActivityProxy2",
                info.getComponentName(ProxyClassEnums.ActivityProxyClassesEnum.ACTIVITY_PROXY.getAnonymousStartIndex() + 1));
        assertEquals(Integer.valueOf(ProxyClassEnums.ServiceProxyClassesEnum.INTENT_SERVICE_PROXY.getStartIndex()),
                info.getComponentIndex("com.norvanor.proxy.IntentServiceProxy1"));
        assertEquals("com.norvanor.devappsdirect.placeholder1", info.getAuthority(0));

        ShellManifestTemplate template = ShellManifestTemplate.deserialize(context.getTemplate().serializeWithoutShellManifestInfo());
        assertEquals(2, template.getAnonymousActivityProxyCount(ProxyClassEnums.ActivityProxyClassesEnum.ACTIVITY_PROXY));
        assertEquals(1, template.getAnonymousActivityProxyCount(ProxyClassEnums.ActivityProxyClassesEnum.TAB_ACTIVITY_PROXY));
        assertEquals(context.getTemplate().getProviderMetadata(), template.getProviderMetadata());
        assertEquals("com.norvanor.devappsdirect.placeholder1",
                template.getAuthoritiesMetadata(template.getProviderMetadata().get(0).getLeft()).get(0).getRight());
        assertTrue(template.getRequestedPermissions().contains("android.permission.INTERNET"));
        assertEquals(0, ShellManifestTemplate.deserialize("{}").getServiceMetadata().size());
    }

    @Test
    public void processesWithDifferentPlaceholdersAreRefused() throws Exception {
        PackageParser.Package pkg = new PackageParser().parsePackage(RuntimeEnvironment.getApplication(), false, true, 0);
        // The metadata key is the managed prefix followed by the process name, which marks that
        // process as managed.
        pkg.applicationInfo.metaData.putBoolean("com.norvanor.Managed.com.norvanor.devappsdirect:second", true);
        PackageParser.Activity moved = pkg.activities.get(pkg.activities.size() - 1);
        moved.info.processName = "com.norvanor.devappsdirect:second";

        try {
            ShellContext.initialize(pkg, false);
            // Reached only if initialize returns. The AssertionError is not caught by the
            // IllegalArgumentException clause, so it fails the test.
            throw new AssertionError("inconsistent placeholders were accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("inconsistent numbers of Activities"));
        }
    }
}
