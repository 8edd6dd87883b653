package com.norvanor.install.commands;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum containing all of the InstallCommands that 
 * can be sent between iaps and the shell.
 * 
 *
 */
public enum InstallCommandEnum {
	/**
	 * Wire names are compared exactly and case-sensitively. Renaming one stops commands serialized
	 * under the old name from parsing.
	 */
	DISABLE_COMPONENT("DisableComponent"),
	ENABLE_COMPONENT("EnableComponent"),
	UNINSTALL_APP("UninstallApp");
	
	/**
	 * The wire name that specifies the IA2Command type.
	 */
	private String name;
	
	/**
	 * Internal constructor that binds the enum to its 
	 * wire name.
	 */
	InstallCommandEnum(String name){
		this.name = name;
	}
	
	/**
	 * @return The wire name for specifying a command type.
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * This method knows how to deserialize install commands. 
	 * 
	 * <p>This method throws an IllegalArgumentException when 
	 * a null parameter is passed in, or when a command is found 
	 * that is either missing or incorrect.</p>
	 * 
	 * @param json A JSON encoded start command sent across the wire
	 * @return An install command of the correct type.
	 * @throws JSONException
	 */
	public static InstallCommand deserializeInstallCommand(JSONObject json) throws JSONException{
		if(json==null){
			throw new IllegalArgumentException("This method does not accept null parameters");
		}
		
		InstallCommand cmd = null;
		
		// Throws JSONException if the type key is missing.
		String type = InstallCommand.getType(json);
		if(type==null){
			throw new IllegalArgumentException("JSONObject does not contain a targetInstallCmdType attribute.");
		}
		else if(DISABLE_COMPONENT.getName().equals(type)){
			cmd = DisableComponentCommand.deserialize(json);
		}
		else if(ENABLE_COMPONENT.getName().equals(type)){
			cmd = EnableComponentCommand.deserialize(json);
		}
		else if(UNINSTALL_APP.getName().equals(type)){
			cmd = UninstallCommand.deserialize(json);
		}
		else{
			// An unknown type throws rather than returning null, so a successful call always
			// yields a command.
			throw new IllegalArgumentException("Unknown InstallCommandEnum: " + type);
		}
		
		return cmd;
	}
}
