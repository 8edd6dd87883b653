package com.norvanor.abs.api4;

import android.content.Context;

import com.norvanor.abs.FragmentationManager;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * An implementation of com.norvanor.abs.FragmentationManager.
 *
 * Overrides the abstract getIAPCacheDirectory() and getLibraryDirectoryNames()
 * methods.
 *
 *
 */
public class FragmentationManagerImpl extends FragmentationManager {

    public FragmentationManagerImpl() {
    }

    /**
     * Get the cache directory where IAP stores installed APK files
     * @param context Context
     * @return File
     */
    public File getIAPCacheDirectory(Context context) {
        // getDir creates the directory if it does not exist yet. MODE_PRIVATE limits access to
        // this app's own user ID, so the stored APK files are not readable by other apps.
        return context.getDir(APK_DIR, Context.MODE_PRIVATE);
    }

    /**
     * Get the library name suffixes (usually the cpu architecture name),
     * that is used by an IAP Activity to select the library to load.
     * @return ArrayList
     */
    public ArrayList<String> getLibraryDirectoryNames() {
        ArrayList<String> toReturn = new ArrayList<String>(2);
        // Only the primary ABI from Build.CPU_ABI is added, so the list always holds exactly one
        // entry.
        toReturn.add(android.os.Build.CPU_ABI);
        return toReturn;
    }
}
