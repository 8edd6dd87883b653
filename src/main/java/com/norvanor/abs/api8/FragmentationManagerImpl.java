package com.norvanor.abs.api8;

import android.content.Context;
import android.os.Build;

import com.norvanor.abs.FragmentationManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The FragmentationManager from level 8 on, where a device may name a second ABI.
 */
public class FragmentationManagerImpl extends FragmentationManager {

    public FragmentationManagerImpl() {
    }

    /**
     * The private directory where installed IAP files are kept.
     */
    public File getIAPCacheDirectory(Context context) {
        return context.getDir(APK_DIR, Context.MODE_PRIVATE);
    }

    /**
     * The primary ABI, then the second one when the device names one.
     */
    public ArrayList<String> getLibraryDirectoryNames() {
        ArrayList<String> toReturn = new ArrayList<String>(2);
        toReturn.add(Build.CPU_ABI);
        if (Build.CPU_ABI2 != null && Build.CPU_ABI2.length() > 0 && !Build.CPU_ABI2.equals(Build.CPU_ABI)) {
            toReturn.add(Build.CPU_ABI2);
        }
        return toReturn;
    }
}
