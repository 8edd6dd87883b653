/*
 * Exercises the install path without a network. download copies a test .iap resource into the
 * cache directory, and ProxyEnvironment.parseIAP maps it. The results are read back through the
 * install content provider registered in setUp. One test checks a successful mapping, its
 * placeholder names and the stored MAPPING row. Another checks that a refused target leaves no
 * row. The last checks that freeing the cache deletes the installed file, and that clearing it
 * also deletes the provider's rows.
 */
package com.norvanor.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.norvanor.ProxyEnvironment;
import com.norvanor.ProxyEnvironmentTest;
import com.norvanor.abs.FragmentationManager;
import com.norvanor.devappsdirect.DevAppsDirectInstallProvider;
import com.norvanor.install.mapping.MappingFailureReasons;
import com.norvanor.install.mapping.apk.IAPTargetMapping;
import com.norvanor.install.mapping.apk.ShellContext;
import com.norvanor.install.mapping.apk.ShellManifestInfo;
import com.norvanor.manifestparser.PackageParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InstallPipelineTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider is registered under the authority the app computes, so the content URIs
        // used below reach it.
        Robolectric.setupContentProvider(DevAppsDirectInstallProvider.class, IASInstallProvider.AUTHORITY(app));
    }

    /** A downloaded copy of a test .iap, as DownloadAndRunIAPService leaves it. */
    public static File download(String name) throws Exception {
        // Any earlier copy with the same name is overwritten. The copy goes in 4096-byte chunks
        // until read returns -1.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        InputStream in = InstallPipelineTest.class.getResourceAsStream("/iap/" + name);
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
        return file;
    }

    @Test
    public void aTargetIsInstalledIntoTheCacheAndPersisted() throws Exception {
        File iap = download("sample.iap");

        // On a Turkish device, "i" upper-cases to a dotted capital.
        Locale locale = Locale.getDefault();
        // Parsing runs under a Turkish default locale to catch case conversions that depend on it.
        // The finally block restores the old locale even if parsing throws, so later tests are
        // unaffected.
        Locale.setDefault(new Locale("tr", "TR"));
        IAPTargetMapping mapping;
        try {
            mapping = ProxyEnvironment.parseIAP(app, iap);
        } finally {
            Locale.setDefault(locale);
        }

        // The list of match problems serves as the failure message.
        assertFalse(String.valueOf(mapping.getMatchProblems()), mapping.isMappingFailed());
        // Links the mapping to the shell info of the placeholder process, marked available; the
        // proxy component and authority lookups below use it.
        mapping.attachShellManifestInfo(ShellContext.initialize(new PackageParser().parsePackage(app, false, true, 0), false)
                .getShellManifestInfo("com.norvanor.devappsdirect:placeholder"), ShellManifestInfo.ActivationStatus.AVAILABLE);
        File installed = new File(mapping.getTargetFileNames().getResourceFile());
        assertTrue(installed.exists());
        assertEquals("sample_3.apk", installed.getName());
        // The installed file sits two directory levels below the iap cache directory.
        assertTrue(installed.getParentFile().getParentFile().equals(FragmentationManager.getInstance(app).getIAPCacheDirectory(app)));
        assertEquals("com.norvanor.proxy.ActivityProxy1", mapping.getShellComponentName("com.norvanor.sample.MainActivity"));
        assertEquals("com.norvanor.proxy.ActivityProxy2", mapping.getShellComponentName("com.norvanor.sample.SecondActivity"));
        assertEquals("com.norvanor.devappsdirect.placeholder1", mapping.getShellAuthority("com.norvanor.sample.data"));

        // The selection argument carries the target package name, not a SQL clause.
        Cursor cursor = app.getContentResolver().query(IASInstallProvider.CONTENT_URI(app), new String[] { "MAPPING" },
                "com.norvanor.sample", null, null);
        assertTrue(cursor.moveToFirst());
        // Columns 0 and 1 of the row rebuild the mapping, which must match the one just made.
        IAPTargetMapping read = IAPTargetMapping.deserialize(app, cursor.getString(0), cursor.getString(1), null, null);
        assertFalse(String.valueOf(read.getMatchProblems()), read.isMappingFailed());
        assertEquals(mapping.getTargetFileNames().getResourceFile(), read.getTargetFileNames().getResourceFile());
        assertEquals("com.norvanor.sample", read.getTargetPackageName());
        cursor.close();
    }

    @Test
    public void aTargetWithAnUnknownComponentIsRefused() throws Exception {
        // unknown.iap declares a component the shell cannot host; the first problem names Gallery.
        IAPTargetMapping mapping = ProxyEnvironment.parseIAP(app, download("unknown.iap"));

        assertTrue(mapping.isMappingFailed());
        assertEquals(MappingFailureReasons.TARGET_INCOMPATIBLE_WITH_SHELL, mapping.getFailureReason());
        assertTrue(mapping.getMatchProblems().get(0).contains("Gallery"));
        // A failed mapping is not stored, so the query returns null.
        assertNull(app.getContentResolver().query(IASInstallProvider.CONTENT_URI(app), new String[] { "MAPPING" },
                "com.norvanor.unknown", null, null));
    }

    @Test
    public void freeAndClearCacheRemoveTargetFiles() throws Exception {
        File installed = new File(ProxyEnvironment.parseIAP(app, download("sample.iap")).getTargetFileNames().getResourceFile());
        ContentValues values = new ContentValues();
        // Asking to free a single byte is enough to delete the installed target file.
        values.put("cacheSizeToFree", 1L);

        app.getContentResolver().insert(IASInstallProvider.CONTENT_URI_FREE_CACHE(app), values);
        assertFalse(installed.exists());

        // The target is installed again, and activation is requested both before and after the
        // activation row is inserted; the intent query below then finds one match.
        installed = new File(ProxyEnvironment.parseIAP(app, download("sample.iap")).getTargetFileNames().getResourceFile());
        ProxyEnvironment.activateTarget(app, "com.norvanor.sample");
        values = new ContentValues();
        values.put("targetPkgName", "com.norvanor.sample");
        values.put("placeholderProc", ProxyEnvironmentTest.PLACEHOLDER_PROCESS);
        values.put("activationStatus", ShellManifestInfo.ActivationStatus.AVAILABLE.getName());
        values.put("isProxyEnv", true);
        app.getContentResolver().insert(IASInstallProvider.CONTENT_URI_ACTIVATION(app), values);
        ProxyEnvironment.activateTarget(app, "com.norvanor.sample");
        // The intent is flattened to a URI string and passed as the selection, to be matched
        // against stored intent filters.
        String show = new Intent("com.norvanor.sample.SHOW", Uri.parse("sample://show")).toUri(0);
        assertEquals(1, app.getContentResolver().query(IASInstallProvider.CONTENT_URI(app),
                new String[] { "INTENT_FILTERS" }, show, null, null).getCount());
        // Clearing the cache removes the file, the matching intent filter and the mapping row.
        app.getContentResolver().insert(IASInstallProvider.CONTENT_URI_CLEAR_CACHE(app), new ContentValues());
        assertFalse(installed.exists());
        assertEquals(0, app.getContentResolver().query(IASInstallProvider.CONTENT_URI(app),
                new String[] { "INTENT_FILTERS" }, show, null, null).getCount());
        assertNull(app.getContentResolver().query(IASInstallProvider.CONTENT_URI(app), new String[] { "MAPPING" },
                "com.norvanor.sample", null, null));
    }
}
