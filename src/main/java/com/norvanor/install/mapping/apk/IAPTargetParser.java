/*
 * Turns a set of target files into an IAPTargetMapping after checking them against a parsed shell
 * package and its ShellContext. The constructors obtain the shell package and context once.
 * parseIAP then runs gates in a fixed order: every file must exist; optionally, every file's
 * signer must match this app's first signature; the resource file's manifest must parse, fit the
 * shell placeholders and not need a newer SDK; and the files must be moved. Most gates report
 * through MessagingUtil and return a failure mapping with a MappingFailureReasons value. Only a
 * successful move reaches createTargetMapping, and it gets the moved files.
 */
package com.norvanor.install.mapping.apk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.norvanor.install.mapping.AbstractTargetParser;
import com.norvanor.install.mapping.MappingFailureReasons;
import com.norvanor.install.mapping.TargetFiles;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.AndroidComponent;
import com.norvanor.util.FailedToFreeEnoughCacheException;
import com.norvanor.util.IAPInstallFailedException;
import com.norvanor.util.MessagingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class IAPTargetParser extends AbstractTargetParser {

    /**
     * Parsed shell package, set by each constructor and handed to the base class through
     * getShellPkg.
     */
    private PackageParser.Package shellPkg = null;
    private ShellContext shellContext;

    public IAPTargetParser(Context context, ShellContext shellContext) {
        super(context);
        // Reuses the decompression choice already stored in the supplied ShellContext instead of
        // retrying as the File constructor does.
        shellPkg = getPackageParser().parsePackage(context, shellContext.isDecompressXML(), true,0);
        this.shellContext = shellContext;
    }

    public IAPTargetParser(Context context, PackageParser.Package shellPkg, ShellContext shellContext) {
        super(context);
        this.shellPkg = shellPkg;
        this.shellContext = shellContext;
    }

    /**
     * A null shellAPK selects the parsePackage overload without a file; either way the first
     * attempt uses no manual decompression.
     */
    public IAPTargetParser(Context context, File shellAPK) {
        super(context);
        if (shellAPK == null) {
            shellPkg = getPackageParser().parsePackage(context, false, true,0);
        } else {
            shellPkg = getPackageParser().parsePackage(context, shellAPK, false, true,0);
        }
        shellContext = ShellContext.initialize(shellPkg, false);
        // If the parsed context contains no managed processes, the XML parser may have returned
        // the wrong file, so parse the resources again and decompress the XML manually.
        if (shellContext.getManagedProcessNames().isEmpty()) {
            Log.w(
                    IAPTargetParser.class.getSimpleName(),
                    "AssetManager.openXmlResourceParser apears to have returned the wrong file." +
                            " Attempting to parse again with manual XML decompression.");
            if (shellAPK == null) {
                shellPkg = getPackageParser().parsePackage(context, true,true,0);
            } else {
                shellPkg = getPackageParser().parsePackage(context, shellAPK, true,true,0);
            }
            // The context is rebuilt from the reparsed package with the flag set to true, so
            // parseIAP later parses targets with manual decompression as well.
            shellContext = ShellContext.initialize(shellPkg,true);
        }
    }

    /**
     * Supplies the base class with the shell package parsed at construction.
     */
    @Override
    protected PackageParser.Package getShellPkg() {
        return shellPkg;
    }

    @Override
    public ShellContext getShellContext() {
        return shellContext;
    }

    // Tries to delete all files associated with an install. If any are deleted unsuccessfully,
    // this method returns false, otherwise, it returns true.
    private boolean deleteTarget(TargetFiles targetFiles) {
        // Keeps going after a failed delete so every file is still attempted; a single failure is
        // enough to return false.
        boolean success = true;
        for (String targetFileString : targetFiles.getAllFiles()) {
            File targFile = new File(targetFileString);
            if (!targFile.delete()) {
                MessagingUtil.error(getContext(), "Failed to delete temp iapFile: " + targFile.getAbsolutePath());
                success = false;
            }
        }
        return success;
    }

    /**
     * Only targetFiles is checked for null; compareSignatures controls the signature gate, and the
     * two ignore flags pass straight to createTargetMapping.
     */
    public IAPTargetMapping parseIAP(TargetFiles targetFiles, boolean compareSignatures, boolean ignoreConfigChangeMissmatch, boolean ignorePermissionMissmatch) {
        if (targetFiles == null) {
            throw new IllegalArgumentException("This method does not accept null parameters.");
        }

        ArrayList<File> allTargetFiles = new ArrayList<File>();
        File targetFile;
        // Existence of every file is checked before any other work; the first missing one ends the
        // method with FILE_MISSING, and nothing is deleted at this stage.
        for (String targetFileString : targetFiles.getAllFiles()) {
            targetFile = new File(targetFileString);
            if (targetFile.exists()) {
                allTargetFiles.add(targetFile);
            } else {
                String error = "The file: " + targetFile.getName() + " does not exist. Can not install the target.";
                MessagingUtil.error(getContext(), error);
                return new IAPTargetMapping(error, MappingFailureReasons.FILE_MISSING);
            }
        }

        if (compareSignatures) {
            Signature[] sigs;
            try {
                // The signatures of this running app's own package are the reference that each
                // target must match.
                sigs = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException ex) {
                // This should never be reached.
                throw new RuntimeException(ex);
            }
            // With a null or empty reference array the comparison is skipped and every file passes
            // this gate.
            if (sigs != null && sigs.length >= 1) {
                for (File iapFile : allTargetFiles) {
                    ArrayList<Signature> sigsArray = new ArrayList<Signature>();
                    // collectCertificates fills sigsArray and returns a status code, and both are
                    // inspected below.
                    int result = PackageParser.collectCertificates(iapFile.getAbsolutePath(), sigsArray);
                    // Results are classified in order: no certificates, inconsistent certificates,
                    // exactly one signer, then anything else; for example, a success with two
                    // distinct signers falls to the last branch because sigsArray.size() is 2.
                    if (result == PackageParser.INSTALL_PARSE_FAILED_NO_CERTIFICATES || sigsArray.isEmpty()) {
                        String error = "The file: " + iapFile.getName() + " was not signed. All target iaps must be signed with the same certificate as the Shell.";
                        MessagingUtil.error(getContext(), error);
                        return new IAPTargetMapping(error, MappingFailureReasons.CERTIFICATE_VALIDATION_FAILED);
                    } else if (result == PackageParser.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES) {
                        String error = "The file: " + iapFile.getName() + " was signed by multiple different certificates. All target iaps must be signed once with the same certificate as the Shell.";
                        MessagingUtil.error(getContext(), error);
                        return new IAPTargetMapping(error, MappingFailureReasons.CERTIFICATE_VALIDATION_FAILED);
                    } else if (result == PackageParser.INSTALL_SUCCEEDED && sigsArray.size() <= 1) {
                        // The package has only one signature - compare it with the shell's.
                        if (!sigs[0].equals(sigsArray.get(0))) {
                            String error = "The file: " + iapFile.getName() + " was signed by a different signature than the shell. All target iaps must be signed once with the same certificate as the Shell.";
                            MessagingUtil.error(getContext(), error);
                            return new IAPTargetMapping(error, MappingFailureReasons.CERTIFICATE_VALIDATION_FAILED);
                        }
                    } else {
                        String error = "Failed to read the signatures within the file: " + iapFile.getName() + ". All target iaps must be signed once with the same certificate as the Shell.";
                        MessagingUtil.error(getContext(), error);
                        return new IAPTargetMapping(error, MappingFailureReasons.CERTIFICATE_VALIDATION_FAILED);
                    }
                }
            }
        }

        // shellContext.isDecompressXML() is set to true if AssetManager.openXmlResourceParser apears to have returned the wrong file.
        PackageParser.Package targetPkg;
        try {
            // Only the resource file is parsed as the target manifest, using the shell's
            // decompression flag; a parse failure maps to MANIFEST_PARSE_FAILED without deleting
            // files.
            targetPkg = this.parseIAPInternal(new File(targetFiles.getResourceFile()), shellContext.isDecompressXML());
        } catch (IAPInstallFailedException ex) {
            return new IAPTargetMapping(ex.getMessage(), MappingFailureReasons.MANIFEST_PARSE_FAILED);
        }

        if (!isTargetIAPCompatible(targetPkg)) {
            String message = "Target resourceFile: " + targetFiles.getResourceFile() + " is not compatible with Shell placeholders";
            MessagingUtil.error(getContext(), message);
            // The deletion result is ignored here; the incompatibility mapping is returned
            // whatever it reports.
            this.deleteTarget(targetFiles);
            return new IAPTargetMapping(message, MappingFailureReasons.TARGET_INCOMPATIBLE_WITH_SHELL);
        }
        // Build.VERSION.SDK is the API level as a string, so parseInt yields for example 21, and a
        // target with minSDK 23 is then rejected.
        int deviceSDKVersion = Integer.parseInt(Build.VERSION.SDK);
        if (targetPkg.minSDK > deviceSDKVersion) {
            String message = "Target resourceFile: " + targetFiles.getResourceFile() + " has a minSDK value of: " + targetPkg.minSDK
                    + " while the device's sdk version is: " + deviceSDKVersion + ". The device can not run this iap.";
            MessagingUtil.error(getContext(), message);
            return new IAPTargetMapping(message, MappingFailureReasons.TARGET_MIN_SDK_INCOMPATIBLE_WITH_SHELL);
        }

        // Component mappings are read from the resource file at its original path, before the move
        // below can replace targetFiles.
        final Map<String, AndroidComponent> userComponentsMap = this.getUserComponentMappings(new File(targetFiles.getResourceFile()));

        // FILE_MISSING stays the reason when moveTargetFiles returns null; only the cache
        // exception replaces it with OUT_OF_CACHE_SPACE.
        MappingFailureReasons reason = MappingFailureReasons.FILE_MISSING; // Default result.
        boolean successfulMove = false;
        try {
            TargetFiles movedTargetFiles = moveTargetFiles(targetPkg, targetFiles);
            if (movedTargetFiles != null) {
                successfulMove = true;
                targetFiles = movedTargetFiles;
            }
        } catch (FailedToFreeEnoughCacheException ex) {
            reason = MappingFailureReasons.OUT_OF_CACHE_SPACE;
            successfulMove = false;
        }
        if (!successfulMove) {
            MessagingUtil.error(getContext(), "Failed to move the target files.");
            // targetFiles still holds the unmoved paths here, since it is reassigned only after a
            // successful move.
            if (!deleteTarget(targetFiles)) {
                MessagingUtil.error(getContext(), "Failed to delete target files.");
            }
            return new IAPTargetMapping("IAP Extraction failed.", reason);
        }

        // Reached only after every gate has passed, with targetFiles now pointing at the moved
        // copies.
        return this.createTargetMapping(targetPkg, targetFiles, userComponentsMap, ignoreConfigChangeMissmatch, ignorePermissionMissmatch);
    }
}
