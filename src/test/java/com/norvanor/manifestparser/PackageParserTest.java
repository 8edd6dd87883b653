/*
 * Checks that PackageParser reads the bundled sample.iap into a Package whose fields match the
 * expected manifest values, and that a file with no manifest is refused. Each test builds a fresh
 * parser because the parse error is read back from that parser after parsePackage returns.
 * Robolectric runs the tests with a plain Application, so RuntimeEnvironment supplies the Context
 * that parsePackage needs.
 */
package com.norvanor.manifestparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvanor.ProxyClassEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageParserTest {

    /**
     * Resolves the test resource from the classpath to a File. getResource gives null when
     * sample.iap is missing from the test classpath, so that case ends in a NullPointerException
     * here.
     */
    static File sampleIap() throws Exception {
        return new File(PackageParserTest.class.getResource("/iap/sample.iap").toURI());
    }

    @Test
    public void bothModesReadTheSameTarget() throws Exception {
        // Runs the same expectations once with decompressXML true and once with it false, so both
        // settings must yield equal fields.
        for (boolean decompressXML : new boolean[] { true, false }) {
            PackageParser parser = new PackageParser();
            PackageParser.Package pkg = parser.parsePackage(RuntimeEnvironment.getApplication(), sampleIap(), decompressXML, false, 0);

            assertEquals(PackageParser.INSTALL_SUCCEEDED, parser.getParseError());
            assertEquals("com.norvanor.sample", pkg.packageName);
            assertEquals(3, pkg.mVersionCode);
            assertEquals(8, pkg.minSDK);
            assertEquals("com.norvanor.ApplicationProxy", pkg.applicationInfo.className);
            // The manifest names the proxy as the application class and keeps the sample's own
            // application class in meta-data under com.norvanor.Application, as activities keep
            // theirs under com.norvanor.Target.
            assertEquals("com.norvanor.sample.SampleApplication", pkg.applicationInfo.metaData.getString("com.norvanor.Application"));
            assertEquals("Sample demo", pkg.applicationInfo.nonLocalizedLabel);
            assertEquals("android.permission.INTERNET", pkg.requestedPermissions.get(0));

            PackageParser.Activity main = pkg.activities.get(0);
            assertEquals("com.norvanor.ActivityProxy", main.info.name);
            assertEquals(ProxyClassEnums.ActivityProxyClassesEnum.ACTIVITY_PROXY, main.proxyType);
            assertEquals("com.norvanor.sample.MainActivity", main.metaData.getString("com.norvanor.Target"));
            // The first activity sets no process and no hardwareAccelerated, so both stay null
            // rather than taking defaults; the second activity sets both.
            assertNull(main.info.processName);
            assertNull(main.info.hardwareAccelerated);
            assertEquals(1, main.info.screenOrientation);
            assertTrue(main.intents.get(0).hasCategory("android.intent.category.LAUNCHER"));

            PackageParser.Activity second = pkg.activities.get(1);
            assertEquals("com.norvanor.sample:other", second.info.processName);
            assertFalse(second.info.hardwareAccelerated);
            assertTrue(second.intents.get(0).hasDataScheme("sample"));

            assertEquals(ProxyClassEnums.ServiceProxyClassesEnum.SERVICE_PROXY, pkg.services.get(0).proxyType);
            assertEquals("com.norvanor.sample.data", pkg.providers.get(0).info.authority);
            assertEquals(ProxyClassEnums.ProviderProxyClassesEnum.CONTENT_PROVIDER_PROXY, pkg.providers.get(0).proxyType);
            PackageParser.Receiver receiver = pkg.receivers.get(0);
            assertEquals(ProxyClassEnums.ReceiverProxyClassesEnum.RECEIVER_PROXY, receiver.proxyType);
            // Bundle.getInt gives 0 when the value was stored as a String, so this checks that the
            // parser kept 3 as an integer.
            assertEquals(3, receiver.metaData.getInt("retries"));
            assertEquals(5, receiver.intents.get(0).getPriority());
        }
    }

    @Test
    public void aFileWithoutAManifestIsRefused() throws Exception {
        // createTempFile leaves the file empty, so there is no manifest inside it.
        File notAnIap = File.createTempFile("broken", ".iap");
        notAnIap.deleteOnExit();
        PackageParser parser = new PackageParser();

        assertNull(parser.parsePackage(RuntimeEnvironment.getApplication(), notAnIap, true, false, 0));
        // Only checks that some error other than INSTALL_SUCCEEDED was recorded, not which one.
        assertFalse(parser.getParseError() == PackageParser.INSTALL_SUCCEEDED);
    }
}
