/*
 * Supplies this package's FragmentationManager behavior: an empty list of library directory names,
 * and the app-private directory named by APK_DIR as the cache directory.
 */
package com.norvanor.abs.api3;

import android.content.Context;

import com.norvanor.abs.FragmentationManager;

import java.io.File;
import java.util.ArrayList;

public class FragmentationManagerImpl extends FragmentationManager
{

	@Override
	public ArrayList<String> getLibraryDirectoryNames() 
	{
		return new ArrayList<String>();
	}


	@Override
	public File getIAPCacheDirectory(Context context) 
	{
		return context.getDir(APK_DIR, Context.MODE_PRIVATE);
	}
}
