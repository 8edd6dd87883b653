/*
 * Scans the running package's own manifest through PackageManager and collects, for each
 * component, the class named in its target meta-data into a shell-to-target map. It then wraps
 * that map, the package name, a process name and the application-level target class in a
 * DevModeTargetMapping. Activities and services are considered only when they run in the package's
 * default process. Providers and receivers are checked for duplicates whatever their process, but
 * recorded only when in that process. The first repeated target class ends the scan and returns a
 * failed mapping instead. Failing to find the package's own info throws IllegalStateException.
 */
package com.norvanor.install.mapping.devmode;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norvanor.ProxyEnvironment;
import com.norvanor.install.mapping.AbstractTargetParser;
import com.norvanor.install.mapping.TargetMapping;
import com.norvanor.install.mapping.apk.ShellContext;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.Constants;
import com.norvanor.util.EqualsUtil;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Builds a mapping from the running package's own manifest, reading each component's
 * com.norvanor.Target meta-data as its target class.
 */
public class DevModeTargetParser extends AbstractTargetParser {

    public DevModeTargetParser(Context context) {
        super(context);
    }

    public TargetMapping parse() {
        // One call fetches all four component kinds together with their meta-data. Without
        // GET_META_DATA every metaData bundle would be null and the map would stay empty.
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Unable to retireve PackageInfo for current package: "+this.getContext().getPackageName());
        }
        // Shared by all four loops, so a target class named first by an activity and then by a
        // receiver also counts as a duplicate.
        HashSet<String> dupKnownClassnameCheck = new HashSet<String>();
        HashMap<String, String> shellToTargetClassMapping = new HashMap<String, String>();
        // The default process name equals the package name, so components declared with another
        // android:process are left out of the map.
        String placeHolderProcessName = this.getContext().getPackageName();
        TargetMapping tm = null;

        if (pkgInfo.activities != null) {
            for (android.content.pm.ActivityInfo info : pkgInfo.activities) {
                if (EqualsUtil.isEquals(placeHolderProcessName, info.processName) && info.metaData != null) {
                    // For example, an activity named a.b.ShellOne whose meta-data names a.b.Main
                    // gives the pair ShellOne to Main. A second component naming a.b.Main makes
                    // the next check fail the whole scan.
                    String targetClass = info.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
                    // A null targetClass always passes the check, since null is never added to the
                    // set.
                    tm = dupClassnameCheck(this.getContext(), dupKnownClassnameCheck, targetClass);
                    if (tm != null)
                        return tm;
                    if (targetClass != null) {
                        shellToTargetClassMapping.put(info.name, targetClass);
                        dupKnownClassnameCheck.add(targetClass);
                    }
                }
            }
        }
        if (pkgInfo.services != null) {
            for (android.content.pm.ServiceInfo info : pkgInfo.services) {
                if (EqualsUtil.isEquals(placeHolderProcessName, info.processName) && info.metaData != null) {
                    String targetClass = info.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
                    tm = dupClassnameCheck(this.getContext(), dupKnownClassnameCheck, targetClass);
                    if (tm != null)
                        return tm;
                    if (targetClass != null) {
                        shellToTargetClassMapping.put(info.name, targetClass);
                        dupKnownClassnameCheck.add(targetClass);
                    }
                }
            }
        }
        if (pkgInfo.providers != null) {
            for (android.content.pm.ProviderInfo info : pkgInfo.providers) {
                // Here the duplicate check runs before the process test. A provider in another
                // process is never recorded, but it still fails the scan if its target repeats one
                // already recorded.
                if (info.metaData != null) {
                    String targetClass = info.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
                    tm = dupClassnameCheck(this.getContext(), dupKnownClassnameCheck, targetClass);
                    if (tm != null)
                        return tm;
                    if (EqualsUtil.isEquals(placeHolderProcessName, info.processName) && targetClass != null) {
                        shellToTargetClassMapping.put(info.name, targetClass);
                        dupKnownClassnameCheck.add(targetClass);
                    }
                }
            }
        }
        if (pkgInfo.receivers != null) {
            for (android.content.pm.ActivityInfo info : pkgInfo.receivers) {
                // Same order as for providers: the duplicate check comes first, and the process
                // test only gates recording.
                if (info.metaData != null) {
                    String targetClass = info.metaData.getString(Constants.COMPONENT_META_DATA_NAME);
                    tm = dupClassnameCheck(this.getContext(), dupKnownClassnameCheck, targetClass);
                    if (tm != null)
                        return tm;
                    if (EqualsUtil.isEquals(placeHolderProcessName, info.processName) && targetClass != null) {
                        shellToTargetClassMapping.put(info.name, targetClass);
                        dupKnownClassnameCheck.add(targetClass);
                    }
                }
            }
        }
        // The application-level bundle is read on its own. With no bundle or no entry, the target
        // application class name passed on is null.
        ApplicationInfo ai = null;
        try{
            ai = this.getContext().getPackageManager().getApplicationInfo(this.getContext().getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Unable to retireve METADATA for current package: "+this.getContext().getPackageName());
        }
        String targetApplicationClassname = null;
        if (ai.metaData != null) {
            targetApplicationClassname = ai.metaData.getString(Constants.APP_META_DATA_APPLICATION);
        }

        // Shell and target package names are both the running package's name. The process name
        // comes from ProxyEnvironment rather than from the placeholder compared above.
        tm = new DevModeTargetMapping(this.getContext().getPackageName(),
                                      ProxyEnvironment.getProcessName(this.getContext()),
                                      this.getContext().getPackageName(),
                                      targetApplicationClassname,
                                      shellToTargetClassMapping);
        return tm;
    }

    /**
     * Returns a failed mapping naming the duplicate value when targetClass was already recorded,
     * or null to let the scan go on.
     */
    private static TargetMapping dupClassnameCheck(Context context, HashSet<String> dupKnownClassnameCheck, String targetClass) {
        if (dupKnownClassnameCheck.contains(targetClass)) {
            return new DevModeTargetMapping("AndroidManifest.xml has two or more components mapping to the same "+
                                            Constants.COMPONENT_META_DATA_NAME+". Duplicate value: "+targetClass+".");
        }
        return null;
    }

    /**
     * This parser uses no parsed shell package or shell context, so both hooks return null.
     */
    @Override
    protected PackageParser.Package getShellPkg() {
        return null;
    }

    @Override
    protected ShellContext getShellContext() {
        return null;
    }

}
