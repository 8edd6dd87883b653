package com.norvanor.abs;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * Base for the per-API-level storage helpers. Subclasses supply the cache directory and the
 * library directory names.
 */
public abstract class FragmentationManager {

	public static final String EXTERNAL_DIR = "/data/com.norvanor/";
	
	public static final String APK_DIR = "APKS";
	
	public static final String DEX_DIR = "dex";
	
	public static final String LIBRARY_APK_DIR = "lib";
	public static final String LIBRARY_PREFIX = "lib";
	public static final String LIBRARY_SUFFIX = ".so";
	
	/**
	 * Loads the implementation by name, so only the class for this device's level is resolved.
	 * Each call builds a new instance. Any load or instantiation failure is rethrown as
	 * IllegalStateException.
	 */
	public static synchronized FragmentationManager getInstance(Context context) {
		FragmentationManager toReturn = null;
		String className = null;
		// Build.VERSION.SDK holds the level as a string and exists back to level 3, where SDK_INT
		// is not available.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		// Levels up to 3 map to api3, levels 4 to 7 to api4, and level 8 and above to api8.
		if (sdkVersion <= 3) {
			className = "com.norvanor.abs.api3.FragmentationManagerImpl";
		}
		else if (sdkVersion <= 7) {
			className = "com.norvanor.abs.api4.FragmentationManagerImpl";
		}
		else {
			className = "com.norvanor.abs.api8.FragmentationManagerImpl";
		}
		
    	try {
			Class<? extends FragmentationManager> clazz = context.getClassLoader().loadClass(className).asSubclass(FragmentationManager.class);
			toReturn = clazz.newInstance();
		} 
    	catch (Exception e) {
			throw new IllegalStateException(e);
		}
    	
		return toReturn;
	}
	
	/**
	 * getDir creates the directory if it is absent.
	 */
	public File getDexCacheDirectory(Context context) {
		return context.getDir(DEX_DIR, Context.MODE_PRIVATE);
	}
	
	/**
	 * Tells whether a file of the given size will fit in the allotted cache size
	 * @param context
	 * @param storageQuotaInMB the cache size in megabytes
	 * @param zipSize the size of the new file in bytes
	 * @return the number of bytes by which the quota would be exceeded, or -1 if the file fits
	 */
	public long willFileFitInCache(Context context, int storageQuotaInMB, long zipSize) {

		File dirToCheck = getIAPCacheDirectory(context);
		long toReturn = countFileSizes(dirToCheck);
		
		// now add the size of the apk/dex directory
		dirToCheck = getDexCacheDirectory(context);
		toReturn += countFileSizes(dirToCheck);
		
		toReturn += zipSize;
		
		// Example: a 10 MB quota is 10485760 bytes. With 9 MB cached and a 2 MB zip the total is
		// 11534336, so the method returns 1048576. A total exactly equal to the quota fits.
		if (toReturn > storageQuotaInMB * 1024L * 1024) {
			toReturn -= storageQuotaInMB * 1024L * 1024;
		}
		else {
			toReturn = -1;
		}
		
		return toReturn;
	}
	
	/**
	 * Recurses through directories. A plain file adds its length, and a missing path adds
	 * File.length(), which is 0.
	 */
	public long countFileSizes(File file) {
		long toReturn = 0;
		
		if (!file.isDirectory()) {
			toReturn = file.length();
		}
		else {
			for (File aFile : file.listFiles()) {
				toReturn += countFileSizes(aFile);
			}
		}
		
		return toReturn;
	}

	public abstract ArrayList<String> getLibraryDirectoryNames();

	public abstract File getIAPCacheDirectory(Context context);
}
