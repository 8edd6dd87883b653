package com.norvanor.install.mapping;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.norvanor.abs.RuntimeConfiguration;
import com.norvanor.install.commands.InstallCommand;

import java.util.List;
import java.util.Set;

/**
 * The Target extracted information, either by
 * parsing a IAP file or by another process.
 */
public interface TargetMapping {
    /**
     * Return the target's package name.
     * @return the target's package name.
     */
    String getTargetPackageName();

    /**
     * Return the target's application name.
     * @return the target's application name.
     */
    String getTargetApplicationClassname();

    /**
     * Return the shell entry point authority.
     *
     * @param shellComponentName - the shell entry point name.
     * @return the target's authority or null if not found.
     */
    String getShellAuthority(String shellComponentName);

    /**
     * Return the target's entry point authority.
     *
     * @param targetComponentName - the target's entry point name.
     * @return the target's authority or null if not found.
     */
    String getTargetAuthority(String targetComponentName);

    /**
     * Return the TargetActivity ActivityInfo object for the class name.
     *
     * @param targetClassname the target activity class name.
     * @return the activity info of the target activity.
     */
    ActivityInfo getTargetActivityInfo(String targetClassname);

    /**
     * Return the shell package name.
     * @return the shell package name.
     */
    String getShellPackageName();

    /**
     * Return the target's entry point component name - normally a activity.
     *
     * @param shellComponentName - the shell's component name for which the target class is to be retrieved.
     *
     * @return the target's entry point name or null if not found.
     */
    String getTargetComponentName(String shellComponentName);

    /**
     * Returns the target files.
     * @return the target files.
     */
    TargetFiles getTargetFileNames();

    /**
     * Return the target's entry point component names.
     * @return a set containing the target's entry point component names.
     */
    Set<String> getTargetComponentNames();

    /**
     * Returns the entry points for the shell.
     * @return the shell's entry point component names.
     */
    Set<String> getShellComponentNames();

    /**
     * Returns the receiver proxies.
     * @return the receiver proxies.
     */
    Set<String> getReceiverProxyComponentNames();

    /**
     * Return the shell entry point name.
     *
     * @param targetComponentName the target's entry point for which the shell entry point name is to be retrieved.
     * @return the shell's entry point or null if not found.
     */
    String getShellComponentName(String targetComponentName);

    /**
     * Return the parent's activity intent description.
     *
     * @param targetClassName the parent entry point name.
     * @return the parent's activity's intent description or null if no parent defined.
     */
    Intent getParentActivityIntent(String targetClassName);

    /**
     * Return a list with the each target's entry point intent filters.
     * @param targetClassName the target's entry point name.
     * @return a list of intent filters for the target's entry point.
     */
    List<IntentFilter> getIntentFiltersByTargetClassName(String targetClassName);

    /**
     * Return a list with the each receiver proxy's intent filters.
     * @param receiverProxyName the name of the receiver proxy.
     * @return a list of intent filters for the receiver proxy.
     */
    List<IntentFilter> getIntentFiltersByReceiverProxyComponentName(String receiverProxyName);

    /**
     * Return a set with the target's entry points that have intent descriptions.
     * @return a set with the target's entry points that have intent descriptions.
     */
    Set<String> getTargetClassNamesWithIntents();

    /**
     * Returns a list of commands that need to be executed in order to make the mapping active.
     * @return the list of commands.
     */
    List<InstallCommand> getActivateCommands();

    /**
     * Return true when the mapping is active.
     * @return true when the mapping is active.
     */
    boolean isActive();

    /**
     * Adds an intent description.
     * @param targetClassName the target's entry point for which the intent description is to be added.
     * @param intent the intent description to inject into the current intent description.
     */
    void configureIntent(String targetClassName, Intent intent);

    /**
     * Serialize the instance to a string.
     * @return the serialized instance.
     */
    String serialize();

    /**
     * Serialize the intent filters.
     *
     * @return the serialized intent filters.
     */
    String serializeIntentFilters();

    /**
     * Returns the list of match problems.
     * @return the list of match problems.
     */
    List<String> getMatchProblems();

    /**
     * Returns true if the mapping could not be created.
     * @return true if the mapping could not be created.
     */
    boolean isMappingFailed();

    /**
     * Method to be called from Application onCreate method to properly make the resources
     * available to the shell.
     *
     * @param app the shell's Application instance.
     */
    void runtimeConfiguration(Application app);

    /**
     * Configures the runtime before the shell's component's onCreate method is called.
     * @param componentName - the name of the component.
     * @param config - the runtime configuration.
     */
    void runtimeConfigurationPreOnCreate(String componentName, RuntimeConfiguration config);

    /**
     * Configures the runtime after the shell's component's onCreate method is called.
     * @param componentName - the name of the component.
     * @param config - the runtime configuration.
     */
    void runtimeConfigurationPostOnCreate(String componentName, RuntimeConfiguration config);
}
