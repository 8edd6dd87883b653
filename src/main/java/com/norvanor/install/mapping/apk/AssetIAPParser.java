package com.norvanor.install.mapping.apk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.StatFs;

import com.norvanor.abs.FragmentationManager;
import com.norvanor.install.mapping.AbstractTargetParser;
import com.norvanor.install.mapping.MappingFailureReasons;
import com.norvanor.install.mapping.TargetFiles;
import com.norvanor.install.mapping.TargetMapping;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.AndroidComponent;
import com.norvanor.util.IAPInstallFailedException;
import com.norvanor.util.MessagingUtil;
import com.norvanor.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

/**
 * Class that has functionality for parsing IAP files packaged with the shell as assets.
 */
public class AssetIAPParser extends AbstractTargetParser {
    private PackageParser.Package shellPkg = null;
    private ShellContext shellContainer;

    /**
     * The shell's own package is parsed once here and reused for every compatibility check.
     */
    public AssetIAPParser(Context context, ShellContext shell) {
        super(context);
        this.shellPkg = getPackageParser().parsePackage(context, shell.isDecompressXML(), true, 0);
        this.shellContainer = shell;
    }

    /**
     * Returns the mapping that contains targetToStartClassName, or the first parsed mapping when
     * no name is given. A disk space, parse, compatibility, minimum SDK or move failure returns a
     * failure mapping instead. The result is null when no asset yields a mapping or the requested
     * name matches none.
     */
    public IAPTargetMapping parseIAPAssets(String targetToStartClassName, boolean ignoreConfigChanges, boolean ignorePermissions){
        //Check for sufficient disk space.
        String assets[];
        try {
            // An empty path lists the root of the assets folder. An IOException is rethrown
            // unchecked.
            assets = getContext().getAssets().list("");
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }

        IAPTargetMapping toReturn = null;
        // Space is checked for all .iap assets before any of them is extracted.
        boolean sufficientDiskSpace = sufficientDiskSpace(getContext(), assets);
        if(!sufficientDiskSpace){
            toReturn = new IAPTargetMapping("Insufficient disk space.", MappingFailureReasons.OUT_OF_DISK_SPACE);
        } else {
            //Extract IAP assets to the cache directory and parse them.
            ArrayList<TargetMapping> targetMappings = new ArrayList<TargetMapping>();
            FragmentationManager fMngr = FragmentationManager.getInstance(getContext());
            File iapsDir = fMngr.getIAPCacheDirectory(getContext());
            for(String asset : assets){
                Pair<File, String> data = extractIAP(getContext(), fMngr, asset, iapsDir);
                // A null result means the asset is not an .iap file.
                if(data == null) {
                    continue;
                }

                //Retrieve the extracted IAP file
                File iapFile = null;
                if(data.getLeft() != null){
                    iapFile = data.getLeft();
                }else {
                    new IAPTargetMapping(data.getRight(), MappingFailureReasons.FILE_MISSING);
                }

                if(iapFile == null){
                    continue;
                }


                //iapFile exists, parse it:
                PackageParser.Package targetPkg = null;
                try {
                    targetPkg = this.parseIAPInternal(iapFile, shellContainer.isDecompressXML());
                } catch(IAPInstallFailedException ex){
                    toReturn = new IAPTargetMapping(ex.getMessage(), MappingFailureReasons.MANIFEST_PARSE_FAILED);
                    // A parse failure ends the loop. Later assets are not processed, and this
                    // failure mapping replaces any earlier match as the return value.
                    break;
                }

                if(!isTargetIAPCompatible(targetPkg)){
                    String errorMsg = "IAPFile: " + iapFile.getAbsolutePath() + " is not compatible with Shell placeholders";
                    MessagingUtil.error(getContext(), errorMsg);
                    if(!iapFile.delete()){
                        MessagingUtil.error(getContext(), "Failed to delete temp iapFile: " + iapFile.getAbsolutePath());
                    }
                    toReturn = new IAPTargetMapping(errorMsg, MappingFailureReasons.TARGET_INCOMPATIBLE_WITH_SHELL);
                    break;
                }

                int deviceSDKVersion = Integer.parseInt(Build.VERSION.SDK);
                if(targetPkg.minSDK > deviceSDKVersion){
                    String errorMsg = "IAPFile: " + iapFile.getAbsolutePath() + " has a minSDK value of: " + targetPkg.minSDK +
                            " while the device's sdk version is: " + deviceSDKVersion + ". The device can not run this iap.";
                    MessagingUtil.error(getContext(), errorMsg);
                    // This failure mapping replaces any earlier match as the return value.
                    toReturn = new IAPTargetMapping(errorMsg, MappingFailureReasons.TARGET_MIN_SDK_INCOMPATIBLE_WITH_SHELL);
                    break;
                }

                //Get the user's component mappings from the IAP file.
                Map<String, AndroidComponent> userComponentsMap = this.getUserComponentMappings(iapFile);
                //Move the target files out of the temp location.
                TargetFiles targetFiles = moveTargetFiles(targetPkg, new TargetFiles(iapFile.getAbsolutePath()));
                if(targetFiles == null){
                    MessagingUtil.error(getContext(), "Failed to move temp iapFile: " + iapFile.getAbsolutePath());
                    if(!iapFile.delete()){
                        MessagingUtil.error(getContext(), "Failed to delete temp iapFile: " + iapFile.getAbsolutePath());
                    }
                    toReturn = new IAPTargetMapping("IAP Extraction failed.", MappingFailureReasons.FILE_MISSING);
                    break;
                }

                //Build the target mapping between the IAP and this shell.
                IAPTargetMapping mapping = createTargetMapping(targetPkg, targetFiles, userComponentsMap, ignoreConfigChanges, ignorePermissions);
                targetMappings.add(mapping);

                //Pick the mapping containing the requested entry class, or the first mapping if none was requested.
                if(targetToStartClassName != null && mapping.getTargetComponentNames().contains(targetToStartClassName)){
                    toReturn = mapping;
                }else if(targetToStartClassName == null && toReturn == null){
                    toReturn = mapping;
                }
            }
        }

        return toReturn;
    }

    /**
     * Return true if there is sufficient disk space for installing the IAP assets in this shell.
     * @param context the current context.
     * @param assets the APK assets.
     * @return true if there is sufficient disk space for installing the assets.
     */
    private boolean sufficientDiskSpace(Context context, String[] assets){
        // The block count and block size are ints, and their product can exceed the int range. For
        // example, 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes, so BigInteger keeps the
        // arithmetic exact.
        StatFs stat = new StatFs(context.getFilesDir().getPath());
        BigInteger freeSpaceInBytes = BigInteger.valueOf(stat.getAvailableBlocks());
        freeSpaceInBytes = freeSpaceInBytes.multiply(BigInteger.valueOf(stat.getBlockSize()));
        for(String asset : assets){

            // Only the all-lowercase and all-uppercase suffixes match, so an asset named like
            // "x.Iap" is ignored here and in extractIAP.
            if(asset.endsWith(".iap") || asset.endsWith(".IAP")){
                //Subtract the size of each IAP asset.
                long length = 0;
                try {
                    // openFd throws IOException for assets stored compressed, which aborts the
                    // whole check with a RuntimeException.
                    AssetFileDescriptor data = context.getAssets().openFd(asset);
                    length = data.getLength();
                    data.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

                freeSpaceInBytes = freeSpaceInBytes.subtract(BigInteger.valueOf(length));
            }
        }
        // Free space must stay strictly positive. Free space exactly equal to the total IAP size
        // counts as insufficient.
        return freeSpaceInBytes.compareTo(BigInteger.ZERO) > 0;//if over zero bytes.
    }

    /**
     * Extract and returns the file assets into the given {@link File}directory.
     * @param iapsCacheDir the cache directory in which the files are to be extracted.
     * @return the extracted {@link File} objects or return the error message.
     */
    private static Pair<File, String> extractIAP(Context context, FragmentationManager fMngr, String asset, File iapsCacheDir){
        // Returns null for non-IAP assets. On success the pair holds the file and no message; on
        // failure it holds a null file and the message.
        Pair<File, String> toReturn = null;
        if(asset.endsWith(".iap") || asset.endsWith(".IAP")){//Only the iap files are being checked.
            File iapFileDir = new File(iapsCacheDir, "temp");
            if(!iapFileDir.exists()){
                // mkdir creates only the "temp" level, so iapsCacheDir must already exist.
                if(!iapFileDir.mkdir()){
                    final String errorMsg = "Failed to create temp directory: " + iapFileDir.getAbsolutePath();
                    MessagingUtil.error(context, errorMsg);
                    return Pair.create(null, errorMsg);
                }
            }

            File iapFile = new File(iapFileDir, asset);
            // A leftover file is removed first, so the extraction always writes a fresh copy.
            if(iapFile.exists()){
                if(!iapFile.delete()) {
                    final String errorMsg = "Failed to delete existing temp file: " + iapFile.getAbsolutePath() + ". Assumed file was leftover  from a previous failed install attempt.";
                    MessagingUtil.error(context, errorMsg);
                    return Pair.create(null, errorMsg);
                }
            }

            //iapFileDir dir exists and iapFile is deleted, overwrite it:
            //Extract iap asset to the cache directory.
            InputStream in = null;
            OutputStream out = null;

            try{
                in = context.getAssets().open(asset);
                byte[] buff = new byte[100*1024];//100 KB blocks
                int read;
                out = new FileOutputStream(iapFile);
                while((read = in.read(buff, 0, buff.length)) != -1){
                    out.write(buff, 0, read);
                }

                //File extracted
                toReturn = Pair.create(iapFile, null);
            }catch(IOException ex){
                //File not extracted
                String errorMsg = "Failed to extract asset: " + asset + " to temp file: " + iapFile.getAbsolutePath() + ".";
                MessagingUtil.error(context, errorMsg);
                return Pair.create(null, errorMsg);
            }finally{
                // Both streams are closed whether extraction succeeded or failed. Close errors are
                // ignored so they cannot replace the result.
                if(in != null){
                    try { in.close(); } catch (IOException ex){}
                }
                if(out != null){
                    try { out.close(); } catch (IOException ex){}
                }
            }
        }

        return toReturn;
    }

    @Override
    protected PackageParser.Package getShellPkg() {
        return shellPkg;
    }

    @Override
    protected ShellContext getShellContext() {
        return shellContainer;
    }
}
