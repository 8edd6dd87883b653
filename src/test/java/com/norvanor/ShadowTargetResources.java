package com.norvanor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

/**
 * The host's part that Robolectric leaves out: like the platform, the package manager builds the
 * Resources of an ApplicationInfo from the archive its sourceDir names, so an installed target's
 * own resources and assets are found.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowTargetResources extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected Resources getResourcesForApplication(ApplicationInfo info) throws PackageManager.NameNotFoundException {
        Resources shell = RuntimeEnvironment.getApplication().getResources();
        if (info.sourceDir == null || info.sourceDir.equals(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir)
                || !new File(info.sourceDir).isFile()) {
            return super.getResourcesForApplication(info);
        }
        try {
            AssetManager assets = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, info.sourceDir);
            return new Resources(assets, shell.getDisplayMetrics(), shell.getConfiguration());
        } catch (Exception ex) {
            throw new PackageManager.NameNotFoundException(info.sourceDir + ": " + ex);
        }
    }
}
