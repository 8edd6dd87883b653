package com.norvanor.install.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norvanor.install.mapping.apk.ShellManifestInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immediately disables the specified component. 
 * 
 * <p>Note: This does not set any 
 * flags to cause the activity to call finish();</p>
 * 
 *
 */
public class DisableComponentCommand extends InstallCommand {

	public static final String JSON_COMPONENT_INDEX="componentIndex";
	
	
	/**
	 * 0 based integer corresponding to the index of the component to disable 
	 * from the IndexToShellComponentMapping.
	 */
	private final Integer componentIndex;
	
	/**
	 * Constructor
	 * 
	 * @param componentIndexToDisable 0 based component index corresponding to the 
	 * numerical index in which theshell component appears in the manifest.
	 */
	public DisableComponentCommand(Integer componentIndexToDisable) {
		super(InstallCommandEnum.DISABLE_COMPONENT);
		this.componentIndex = componentIndexToDisable;
	}
	
	@Override
	public void execute(Context context, ShellManifestInfo indexToShellComponentMapping) {
		// The index must be present in the shell mapping. The name is resolved against this
		// context's package.
		String componentName = 
				indexToShellComponentMapping.getComponentName(componentIndex);
		ComponentName cmpName = 
				new ComponentName(context, componentName);
		
		//If already disabled, don't try to disable again
		if(context.getPackageManager().getComponentEnabledSetting(cmpName)
				!=PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			// DONT_KILL_APP keeps the process running, and an activity that is already open is not
			// finished.
			context.getPackageManager().setComponentEnabledSetting(
				cmpName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
				PackageManager.DONT_KILL_APP);
		}
	}
	
	/**
	 * @return 0 based index corresponding to the position of the component to disable in the 
	 * manifest.
	 */
	public Integer getComponentIndex(){
		return componentIndex;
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
		
		return new DisableComponentCommand(componentIndex);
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
