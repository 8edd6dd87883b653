package com.norvanor.install.commands;

import android.content.Context;

import com.norvanor.abs.FragmentationManager;
import com.norvanor.install.mapping.apk.ShellManifestInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upon executing this command, the folder containing the 
 * installed APK is deleted along with everything in it.
 * 
 *
 */
public class UninstallCommand extends InstallCommand {

	private static final String JSON_APKPATH = "apkPath";
	
	/**
	 * The complete path to where the APK is 
	 * currently installed.
	 */
	private final String apkPath;
	
	public UninstallCommand(String apkPath) {
		super(InstallCommandEnum.UNINSTALL_APP);
		this.apkPath = apkPath;
	}

	@Override
	public void execute(Context context, ShellManifestInfo indexToShellComponentMapping) {
		// A missing APK throws before anything is deleted.
		File apkFile = new File(apkPath);
		if(!apkFile.exists()){
			throw new IllegalStateException("Failed to delete file: " + apkPath + 
					". File does not exist.");
		}
		
		// The whole parent folder is removed, so every file stored beside the APK goes with it.
		File apkFolder = apkFile.getParentFile();
		// Deletion happens only inside the IAP cache directory.
		if(!isInsideIAPCacheDirectory(context, apkFolder)){
			throw new IllegalStateException("Failed to delete file: " + apkPath + 
					". File is not located inside the IAP cache directory.");
		}
		recursivelyDelete(apkFolder);
		
	}
	
	/**
	 * @return true if the given folder lies below the IAP cache directory.
	 */
	private static boolean isInsideIAPCacheDirectory(Context context, File folder){
		if(folder==null){
			return false;
		}
		File iapDir = FragmentationManager.getInstance(context).getIAPCacheDirectory(context);
		if(iapDir==null){
			return false;
		}
		try{
			// The trailing separator stops "/data/iap-old" from matching base "/data/iap/". The
			// cache directory itself ("/data/iap") also fails, so it is never deleted. Canonical
			// paths resolve ".." and links first.
			String base = iapDir.getCanonicalPath() + File.separator;
			return folder.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
	
	public String getApkPath(){
		return this.apkPath;
	}
	
	/**
	 * Deletes the given file or folder, including all sub files within a folder.
	 * 
	 * @param folderToDelete
	 */
	public static void recursivelyDelete(File folderToDelete){
		if(folderToDelete==null){
			throw new IllegalArgumentException("This method does not accept a null parameter");
		}
		
		// list() returns null for a plain file or on an I/O error. Treating that as empty makes
		// such a file be deleted directly.
		String[] subFiles = folderToDelete.list();
		if(subFiles==null){
			subFiles = new String[0];
		}
		
		//Nothing inside, delete directly
		if(folderToDelete.exists() && subFiles.length == 0){
			folderToDelete.delete();
		}
		else{
			//Recursively delete sub files
			for(String subFile:subFiles){
				recursivelyDelete(new File(folderToDelete, subFile));
			}
			//Delete parent folder
			folderToDelete.delete();
		}
	}

	public static InstallCommand deserialize(JSONObject json)
			throws JSONException {
		// getString throws JSONException when the key is absent.
		String apkPath = json.getString(JSON_APKPATH);
		if(apkPath==null){
			throw new IllegalArgumentException("JSONObject is missing the required " + 
					JSON_APKPATH + " attribute.");
		}
		
		return new UninstallCommand(apkPath);
	}

	@Override
	public JSONObject serialize() throws JSONException {
		JSONObject toReturn = new JSONObject();
		
		this.serializeType(toReturn);
		
		toReturn.put(JSON_APKPATH, apkPath);
		
		return toReturn;
	}

}
