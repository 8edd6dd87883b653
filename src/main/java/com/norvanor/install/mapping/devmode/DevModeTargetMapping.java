/*
 * Holds a two-way lookup between shell component class names and the target class names they stand
 * for, built from one map of shell-to-target pairs, along with the package names and target
 * application class name passed in. A second constructor yields a mapping that only reports
 * failure, with empty lookups and a single match problem. Authorities, intent filters, activate
 * commands, target files, parent intents and activity info are not tracked. Those methods return
 * null or a fresh empty collection, and the four configuration hooks do nothing.
 */
package com.norvanor.install.mapping.devmode;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.norvanor.abs.RuntimeConfiguration;
import com.norvanor.install.commands.InstallCommand;
import com.norvanor.install.mapping.TargetFiles;
import com.norvanor.install.mapping.TargetMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevModeTargetMapping implements TargetMapping {

    /**
     * Keyed by shell class name. The reverse map below holds the same pairs swapped, so the two
     * agree only when no two shells share a target.
     */
    private HashMap<String, String> shellToTargetClassMapping = new HashMap<String, String>();

    private HashMap<String, String> targetToShellClassMapping = new HashMap<String, String>();

    private String placeholderProcessName = null;

    private String targetPackageName = null;

    private String shellPackageName = null;

    private String targetApplicationClassname = null;

    /**
     * Set only by the failure constructor. A mapping built from components leaves it false and
     * matchErrors empty.
     */
    private boolean mappingFailed = false;

    private ArrayList<String> matchErrors = new ArrayList<String>();

    /**
     * Builds a failed mapping: both lookups stay empty and every name field stays null, so a
     * caller learns the outcome from isMappingFailed and getMatchProblems.
     */
    public DevModeTargetMapping(String mappingFailureReason) {
        this.mappingFailed = true;
        this.matchErrors.add(mappingFailureReason);
    }

    public DevModeTargetMapping(String shellPackageName,
                                String placeholderProcessName,
                                String targetPackageName,
                                String targetApplicationClassname,
                                HashMap<String, String> shellToTargetMapping) {
        // Each pair is stored both ways. If two keys share one value, the reverse map keeps
        // whichever key the HashMap iteration visits last.
        if (!shellToTargetMapping.isEmpty()) {
            for (String key : shellToTargetMapping.keySet()) {
                this.shellToTargetClassMapping.put(key, shellToTargetMapping.get(key));
                this.targetToShellClassMapping.put(shellToTargetMapping.get(key), key);
            }
        }
        this.placeholderProcessName = placeholderProcessName;
        this.targetPackageName = targetPackageName;
        this.shellPackageName = shellPackageName;
        this.targetApplicationClassname = targetApplicationClassname;
    }

    @Override
    public void configureIntent(String targetClassname, Intent intent) {
        //Do nothing
    }

    @Override
    public void runtimeConfigurationPreOnCreate(String targetClassname, RuntimeConfiguration runtimeConfiguration) {
        //Do nothing
    }

    @Override
    public void runtimeConfigurationPostOnCreate(String targetClassname, RuntimeConfiguration runtimeConfiguration) {
        //Do nothing
    }

    @Override
    public void runtimeConfiguration(Application application) {
        //Do nothing
    }

    @Override
    public List<String> getMatchProblems() {
        // Returns the list itself, not a copy. It holds the one reason on failure and is empty
        // otherwise.
        return this.matchErrors;
    }

    @Override
    public String getShellComponentName(String targetComponentName) {
        // Returns null for any target name that no shell maps to, and for every name on a failed
        // mapping.
        return targetToShellClassMapping.get(targetComponentName);
    }

    @Override
    public String getTargetComponentName(String shellComponentName) {
        return this.shellToTargetClassMapping.get(shellComponentName);
    }

    @Override
    public String getShellAuthority(String targetContentAuthority) {
        return null;
    }

    @Override
    public String getTargetAuthority(String shellProviderAuthority) {
        return null;
    }

    @Override
    public Set<String> getShellComponentNames() {
        // The key set is a view backed by the map, so it always reflects the stored pairs.
        return this.shellToTargetClassMapping.keySet();
    }

    @Override
    public Set<String> getTargetComponentNames() {
        return this.targetToShellClassMapping.keySet();
    }

    @Override
    public List<InstallCommand> getActivateCommands() {
        // A new empty list on each call, so this mapping gives nothing to activate.
        return new ArrayList<InstallCommand>();
    }

    @Override
    public Set<String> getTargetClassNamesWithIntents() {
        return new HashSet<String>();
    }

    @Override
    public List<IntentFilter> getIntentFiltersByTargetClassName(String targetClassName) {
        return new ArrayList<IntentFilter>();
    }

    @Override
    public TargetFiles getTargetFileNames() {
        return null;
    }

    @Override
    public boolean isActive() {
        // Reports active even for a failed mapping; isMappingFailed is what tells the two apart.
        return true;
    }

    @Override
    public String getTargetPackageName() {
        return this.targetPackageName;
    }

    @Override
    public String getShellPackageName() {
        return this.shellPackageName;
    }

    @Override
    public boolean isMappingFailed() {
        return this.mappingFailed;
    }

    @Override
    public String getTargetApplicationClassname() {
        return this.targetApplicationClassname;
    }

    @Override
    public String serializeIntentFilters() {
        // Always yields the empty JSON array "[]", and serialize below yields the empty object
        // "{}".
        return new JSONArray().toString();
    }

    @Override
    public String serialize() {
        return new JSONObject().toString();
    }

    @Override
    public List<IntentFilter> getIntentFiltersByReceiverProxyComponentName(String componentProxyName) {
        return new ArrayList<IntentFilter>();
    }

    @Override
    public Set<String> getReceiverProxyComponentNames() {
        return new HashSet<String>();
    }

    @Override
    public Intent getParentActivityIntent(String classname) {
        return null;
    }

    @Override
    public ActivityInfo getTargetActivityInfo(String targetClassname) {
        return null;
    }

}
