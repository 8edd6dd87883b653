package com.norvanor.abs.api8;

import android.os.Build;

import java.util.ArrayList;

/**
 * The FragmentationManager from level 8 on, where a device may name a second ABI; the IAP cache
 * directory is level 4's.
 */
public class FragmentationManagerImpl extends com.norvanor.abs.api4.FragmentationManagerImpl {

    public FragmentationManagerImpl() {
    }

    /**
     * The primary ABI, then the second one when the device names one.
     */
    @Override
    public ArrayList<String> getLibraryDirectoryNames() {
        ArrayList<String> toReturn = new ArrayList<String>(2);
        toReturn.add(Build.CPU_ABI);
        if (Build.CPU_ABI2 != null && Build.CPU_ABI2.length() > 0 && !Build.CPU_ABI2.equals(Build.CPU_ABI)) {
            toReturn.add(Build.CPU_ABI2);
        }
        return toReturn;
    }
}
