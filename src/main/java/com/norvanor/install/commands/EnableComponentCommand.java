package com.norvanor.install.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norvanor.install.mapping.apk.ShellManifestInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables a component. This is the "un-do" action of 
 * the {@link DisableComponentCommand}.
 * 
 *
 */
public class EnableComponentCommand extends InstallCommand {
	
	public static final String JSON_COMPONENT_INDEX="componentIndex";
	
	/**
	 * 0 based integer corresponding to the index of the component to enable from 
	 * the IndexToShellComponentMapping.
	 */
	private final Integer componentIndex;
	
	/**
	 * Constructor
	 * 
	 * @param componentIndexToDisable 0 based component index corresponding to the 
	 * numerical index in which the shell component appears in the manifest.
	 */
	public EnableComponentCommand(Integer componentIndexToDisable) {
		super(InstallCommandEnum.ENABLE_COMPONENT);
		this.componentIndex = componentIndexToDisable;
	}
	
	/**
	 * @return 0 based index corresponding to the position of the component to enable in the 
	 * manifest.
	 */
	public Integer getComponentIndex(){
		return componentIndex;
	}

	@Override
	public void execute(Context context, ShellManifestInfo indexToShellComponentMapping) {
		// The index must be present in the shell mapping. The name is resolved against this
		// context's package.
		String componentName = 
				indexToShellComponentMapping.getComponentName(componentIndex);
		ComponentName cmpName = 
				new ComponentName(context, componentName);
		
		//Only enable the component if it is currently disabled.
		if(context.getPackageManager().getComponentEnabledSetting(cmpName)
				==PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			// Only an explicit DISABLED state is reverted. A component in its default or already
			// enabled state is left untouched.
			context.getPackageManager().setComponentEnabledSetting(
				cmpName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
				PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Reads an IA2Command off of the wire.
	 * 
	 * @param json JSONObject containing an IA2Command sent across the wire.
	 * @return The IA2Command sent, if parsed successfully.
	 * @throws JSONException
	 */
	public static InstallCommand deserialize(JSONObject json)
		throws JSONException{
		
		// getInt throws JSONException when the key is absent or not numeric.
		Integer componentIndex = json.getInt(JSON_COMPONENT_INDEX);
		
		if(componentIndex==null){
			throw new IllegalArgumentException("JSONObject is missing the required " + 
					JSON_COMPONENT_INDEX + " attribute.");
		}
		
		return new EnableComponentCommand(componentIndex);
	}
	
	@Override
	public JSONObject serialize() throws JSONException {
		JSONObject toReturn = new JSONObject();
		
		// Adds the type key that InstallCommandEnum dispatches on. Without it, deserialization
		// cannot choose this class.
		this.serializeType(toReturn);
		
		// This uses the same key deserialize reads, so a command survives a serialize and
		// deserialize round trip.
		toReturn.put(JSON_COMPONENT_INDEX, componentIndex);
		
		return toReturn;
	}

}
