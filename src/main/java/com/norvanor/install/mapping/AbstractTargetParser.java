package com.norvanor.install.mapping;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.norvanor.abs.FragmentationManager;
import com.norvanor.install.mapping.apk.IAPTargetMapping;
import com.norvanor.install.mapping.apk.IAPTargetParser;
import com.norvanor.install.mapping.apk.ShellContext;
import com.norvanor.install.mapping.apk.ShellManifestInfo;
import com.norvanor.install.mapping.apk.ShellManifestTemplate;
import com.norvanor.install.mapping.apk.TargetContext;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.AndroidComponent;
import com.norvanor.util.Constants;
import com.norvanor.util.FailedToFreeEnoughCacheException;
import com.norvanor.util.IAPInstallFailedException;
import com.norvanor.util.MessagingUtil;
import com.norvanor.util.ParserEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base for installing an iap: parsing it, moving its files into the IAP cache and mapping its
 * components onto the shell's manifest.
 */
public abstract class AbstractTargetParser {
	private static final String TAG = "AbstractTargetParser";
	
	private Context context;
	
	/**
	 * Asset read from inside the iap. Each line has the form "className=componentId".
	 */
	private static String USER_COMPONENTS_MAPPING_FILENAME="IASMapping.txt";
	
	private PackageParser packageParser = null;
	
	protected AbstractTargetParser(Context context){
		if(context==null){
			throw new IllegalArgumentException("This method does not accept a null context parameter.");
		}
		this.context = context;
	}
	
	/**
	 * @return The context passed into the constructor.
	 */
	public Context getContext(){
		return this.context;
	}
	
	/**
	 * @return The Package instance representing the Shell's AndroidManifest.xml file.
	 */
	protected abstract PackageParser.Package getShellPkg();
	
	/**
	 * @return The shell context providing the shell's manifest template.
	 */
	protected abstract ShellContext getShellContext();
	
	/**
	 * Parses the given iap into an instance of PackageParser.Package.
	 * 
	 * @param iapToParse The iap to parse.
	 * @param decompressXML
	 * @return A Package instance representing the parsed iap.
	 * @throws IAPInstallFailedException If the APK cannot be parsed. Is considered a target-side error.
	 */
	protected PackageParser.Package parseIAPInternal(File iapToParse, boolean decompressXML) throws IAPInstallFailedException{
		//Extract the target components from the package
        PackageParser.Package targetPkg = getPackageParser().parsePackage(getContext(), iapToParse, decompressXML, false, 0);
        
        // INSTALL_SUCCEEDED is the only parse result accepted; any other value aborts the install.
        if(PackageParser.INSTALL_SUCCEEDED!=getPackageParser().getParseError()){
        	throw new IAPInstallFailedException("Failed to parse IAP: " + iapToParse.getAbsolutePath() + ". See log for details.");
        }
        
        return targetPkg;
	}
	
	/**
	 * @return Either returns this instances local PackageParser if it has already been 
	 * created or creates a new one and caches it in case it is needed again.
	 */
	protected PackageParser getPackageParser(){
		// Created once and reused, so getParseError() reports on the most recent parsePackage
		// call.
		if(packageParser==null){
			packageParser=new PackageParser();
		}
		return packageParser;
	}
	
	/**
	 * 
	 * @param targetPkg The Package instance representing an iap's AndroidManifest.xml file.
	 * @return true if the iap is compatible with the shell.
	 */
	protected boolean isTargetIAPCompatible(PackageParser.Package targetPkg){
		// Only COMPATIBLE passes; every other compatibility value counts as incompatible.
		return ShellManifestInfo.isCompatible(getShellPkg(), targetPkg) == ShellManifestInfo.CompatibilityEnum.COMPATIBLE;
	}
	
	/**
	 * Moves source code and resource files to the cache folder.
	 * Renames them to include the package's version code.
	 * Point sourceDir to renamed apk.
	 * 
	 * @return TargetFile type which will tell you about the files location. 
	 */
	protected TargetFiles moveTargetFiles(PackageParser.Package targetPkg, TargetFiles targetFiles){
		if(targetPkg==null || targetFiles==null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		FragmentationManager cacheDirManager = FragmentationManager.getInstance(getContext());
		File iapDir = cacheDirManager.getIAPCacheDirectory(getContext());
		//Check the size of the files that are about to be added
		//to see if they will overflow the cache.
		int cacheSizeInMB = ParserEnvironment.getInstance().getCacheSizeInMB(context);
		// Total size in bytes of all files to be moved. For example, three files of 2,000,000
		// bytes give 6,000,000.
		long fileSize = 0;
		for(String targetFileString : targetFiles.getAllFiles()){
			File targetFile = new File(targetFileString);
			fileSize += targetFile.length();
		}
		
		// A positive result is how far the files exceed the cache limit; zero or less means they
		// fit.
		long amountOverLimit = cacheDirManager.willFileFitInCache(context, cacheSizeInMB, fileSize);
		if(amountOverLimit>0){
			ContentValues values = new ContentValues();
			values.put(
					Constants.PROVIDER_JSON_CACHE_SIZE_TO_FREE, 
					amountOverLimit);
			// This asks the content provider to free the excess, then re-checks. If the files are
			// still over the limit, the install fails with FailedToFreeEnoughCacheException.
			context.getContentResolver().insert(
					ParserEnvironment.getInstance().CONTENT_URI_FREE_CACHE(context), 
					values);
			if(cacheDirManager.willFileFitInCache(context, cacheSizeInMB, fileSize)>0){
				throw new FailedToFreeEnoughCacheException();
			}
		}
		
		//Create a folder with the name of the package, if it doesn't already exist.
		File packageDir = new File(iapDir,targetPkg.packageName);
		// mkdir creates one level only, so the IAP cache directory must already exist.
		if (!packageDir.exists()) {
			if (!packageDir.mkdir()) {// Report any failure.
				MessagingUtil.error(getContext(), "Failed to create folder: " +
								packageDir.getAbsolutePath());
				// Failures are reported through MessagingUtil and signalled by returning null.
				// Callers must check for null, and files already moved stay in place.
				return null;
			}
		}
		
		File iapFile = null;
		File resFile = null;
		ArrayList<String> dexFiles = new ArrayList<String>();
		
		//Move each file found in the targetFiles tmp directory to the new directory.
		for(String targetFileName : targetFiles.getAllFiles()){
			File targetFile = new File(targetFileName);
			//Get extension of the file.
			String extension = targetFile.getName().substring(
					targetFile.getName().lastIndexOf("."),
					targetFile.getName().length());
			// The extension keeps its dot, so every name needs one. "base.iap" gives ".iap", which
			// matches regardless of case and is stored as ".apk".
			if(extension.toUpperCase(Locale.ENGLISH).equals(".IAP")){ 
				extension = ".apk";
			}
			//Get name of file without extension.
			String nameNoExtension = targetFile.getName().substring(0,
					targetFile.getName().lastIndexOf("."));
			
			// Example: "base.iap" with version code 12 becomes "base_12.apk" in the package
			// folder.
			File newFilename = new File(packageDir, nameNoExtension + 
					"_" + targetPkg.mVersionCode + extension);
			// A leftover file with the target name is removed first. If it cannot be removed, the
			// whole move is aborted.
			if (newFilename.exists()) {
				if(!newFilename.delete()){
					MessagingUtil.error(getContext(), "Failed to delete file: " +
							 newFilename.getAbsolutePath() + ". Assumed the file was from a previous failed install attempt.");
					return null;
				}
			}
			
			// renameTo fails across file systems, so a copy followed by a delete is the fallback.
			if(!targetFile.renameTo(newFilename)){
				try {
					if(!moveFile(getContext(), targetFile, newFilename)){
						MessagingUtil.error(getContext(), "Failed to rename or move file: " +
								 targetFile.getAbsolutePath() + " to new file: " + newFilename.getAbsolutePath());

						return null;
					}
				} catch (IOException e) {
					MessagingUtil.error(getContext(), "Failed to move file: " +
							 targetFile.getAbsolutePath() + " to new file: " + newFilename.getAbsolutePath());
					Log.e(AbstractTargetParser.class.getSimpleName(), e.getMessage(), e);
					return null;
				}
			}
			
			// Same path as newFilename; checking that it exists confirms that either branch moved
			// the file.
			File movedTargetFile = new File(packageDir, nameNoExtension + 
					"_" + targetPkg.mVersionCode + extension);
			if(!movedTargetFile.exists()){
				MessagingUtil.error(getContext(), "Folder rename failed. " +
						"Unable to locate extracted iap. Should be at: " + movedTargetFile.getAbsolutePath() + ".");
				return null;
			}
			// Files are classified by suffix: ".apk", ".res", and everything else is treated as a
			// dex file.
			if(movedTargetFile.getName().endsWith(".apk")){
				iapFile = movedTargetFile;
			}
			else if(movedTargetFile.getName().endsWith(".res")){
				resFile = movedTargetFile;
			}
			else{
				//It is a .dex file.
				dexFiles.add(movedTargetFile.getAbsolutePath());
				continue;
			}
		}
		
		TargetFiles toReturn;
		// A moved .apk is used on its own. Otherwise the .res file is paired with the collected
		// dex files.
		if(iapFile!=null){
			toReturn = new TargetFiles(iapFile.getAbsolutePath());
		}else{
			toReturn = new TargetFiles(resFile.getAbsolutePath(), dexFiles);
		}
		
		//Point sourceDir at the resource file (the .apk, or the .res file when dex files are separate).
		targetPkg.applicationInfo.sourceDir = toReturn.getResourceFile();
		targetPkg.applicationInfo.publicSourceDir = toReturn.getResourceFile();
		
		return toReturn;
	}
	
	/**
	 * This method is used instead of File.renameTo, because File.renameTo
	 * does not work across file systems. Internal to external cache (or vice versa)
	 * is a crossing of file systems.
	 * 
	 * @param context
	 * @param src
	 * @param dst
	 * @return true if the file was copied and the source deleted.
	 * @throws IOException
	 */
	public static boolean moveFile(Context context, File src, File dst) throws IOException {
	    // Copies in 1024-byte chunks, then deletes the source. An IOException propagates before
	    // the delete, so the source is kept.
	    boolean success = false;
	    byte[] buf = new byte[1024];
	    InputStream in = null;
	    OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        // A failed delete leaves both copies and returns false.
        if(!src.delete()){
        	MessagingUtil.error(context, "Failed to delete SourceFile: " + src.getAbsolutePath());
        }
        else{
        	success = true;
        }
        return success;
	}
	
	/**
	 * Maps the components of the iap onto the components declared in the shell's manifest.
	 * Any match problems are logged.
	 * 
	 * @param targetPkg The parsed iap that is attempted to be installed.
	 * @param targetFiles The files of the iap.
	 * @param userComponentMap An optional map that may contain some hints on which 
	 * class names in the IAP should be matched with which class names in the shell.
	 * @param ignoreConfigChangeMissmatch
	 * @param ignorePermissionMissmatch
	 * @return A mapping that specifies which components should stand in for one another.
	 */
	protected IAPTargetMapping createTargetMapping(PackageParser.Package targetPkg, TargetFiles targetFiles, Map<String, AndroidComponent> userComponentMap, 
			boolean ignoreConfigChangeMissmatch, boolean ignorePermissionMissmatch){
		// Match problems are only logged. The mapping is returned either way, so callers must
		// inspect getMatchProblems().
		ShellManifestTemplate shellInfo = getShellContext().getTemplate();
		TargetContext targetContainer = new TargetContext(targetPkg, targetFiles, userComponentMap, ignoreConfigChangeMissmatch);
        //Create a target mapping.
        IAPTargetMapping mapping = new IAPTargetMapping(getContext(), shellInfo, targetContainer, ignorePermissionMissmatch);
        
        if(!mapping.getMatchProblems().isEmpty()){
            for(String matchError : mapping.getMatchProblems()){
            	Log.e(TAG, matchError);
            }
        }
        
        return mapping;
	}
	
	/**
	 * If supplied in the assets folder, gets a mapping from activity names to component types.
	 * 
	 * @param iapToInstall The source iap to install.
	 * @return If this method is unable to resolve the file, returns an empty map.
	 */
	protected Map<String, AndroidComponent> getUserComponentMappings(File iapToInstall){
		Context context = this.getContext();
        
		InputStream is = null;
        BufferedReader reader = null;
        Map<String, AndroidComponent> userComponentsMap = new HashMap<String, AndroidComponent>();
        try{
            // The source dirs point at the iap, so the asset manager reads the iap's assets rather
            // than the shell's.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            ai.sourceDir=iapToInstall.getAbsolutePath();
            ai.publicSourceDir=iapToInstall.getAbsolutePath();
            
            AssetManager assmgr = context.getPackageManager().getResourcesForApplication(ai).getAssets();
            is = assmgr.open(USER_COMPONENTS_MAPPING_FILENAME);
            reader = new BufferedReader(new InputStreamReader(is));
            
            String line;
            while((line=reader.readLine())!=null){
            	// "com.x.Main=1" splits into two parts. Lines with no '=', extra '=' or an empty
            	// value such as "a=" are skipped.
            	String[] values = line.split("=");
            	if(values.length!=2){
            		Log.i(IAPTargetParser.class.getSimpleName(), "Unrecognized UserComponentMapping line: " + line);
            		continue;
            	}
            	else{
            		try{
            			Integer andComponent = Integer.parseInt(values[1]);
            			// Ids that do not resolve to a component are dropped. A repeated class
            			// name keeps the last line's value.
            			AndroidComponent andComp = AndroidComponent.getAndroidComponentById(andComponent);
            			if(andComp!=null){
              				userComponentsMap.put(values[0], andComp);
            			}
            		}
            		catch(NumberFormatException nfe){
                		Log.i(IAPTargetParser.class.getSimpleName(), "Unrecognized UserComponentMapping line: " + line);
            		}
            	}
            }
        }catch(Exception e){
        	// Any failure, including a missing asset, keeps the lines read so far and returns that
        	// map.
        	Log.w(IAPTargetParser.class.getSimpleName(), "No "+ USER_COMPONENTS_MAPPING_FILENAME + " found.", e);
        }
        finally{
        	// Close errors are ignored so the map is still returned.
        	if(is!=null){try{is.close();}catch(Exception inner){}}
        	if(reader!=null){try{reader.close();}catch(Exception inner){}}
        }
        return userComponentsMap;
	}
	
}
