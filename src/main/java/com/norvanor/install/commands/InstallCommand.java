package com.norvanor.install.commands;

import android.content.Context;

import com.norvanor.install.mapping.apk.ShellManifestInfo;
import com.norvanor.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is the base class for all of the available install lifecycle commands 
 * that can be sent to the shell during install/uninstall/update events.
 * 
 *
 */
public abstract class InstallCommand {
	
	protected final InstallCommandEnum type;
	
	/**
	 * Constructor
	 * 
	 * <p>This method throws an illegal arguemnt exception if a null 
	 * parameter is passed in.</p>
	 * 
	 * @param type This is used by the shell to determine what 
	 * command needs to be executed.
	 */
	public InstallCommand(InstallCommandEnum type){
		// Rejecting null here means getType() and serializeType() never see a null type.
		if(type==null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		this.type = type;
	}
	
	/**
	 * @return The InstallCommandEnum identifying which type of command to execute.
	 */
	public InstallCommandEnum getType(){
		return type;
	}
	
	protected void serializeType(JSONObject json) throws JSONException{
		// This key must match the one getType(JSONObject) reads, or deserialization cannot find
		// the command type.
		json.put(Constants.JSON_TARGET_INSTALL_CMD_TYPE, getType().getName());
	}
	
	/**
	 * Executes the command.
	 * 
	 * @param context The context to use when executing the command.
	 * @param indexToShellComponentMapping Used to retrieve Android components from the shell.
	 */
	public abstract void execute(Context context, ShellManifestInfo indexToShellComponentMapping);
	
	public abstract JSONObject serialize() throws JSONException;

	/**
	 * This method extracts the command type from JSON. This is used to determine
	 * the exact InstallCommand subtype to deserialize into.
	 * 
	 * @param json The JSON command sent from the target.
	 * @return The InstallCommand type sent from the target.
	 * @throws JSONException
	 */
	public static String getType(JSONObject json) throws JSONException{
		// org.json's getString throws JSONException when the key is absent.
		return json.getString(Constants.JSON_TARGET_INSTALL_CMD_TYPE);
	}
}
