package com.norvanor.install.mapping.apk;

import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.Constants;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class holds the placeholder process name of a shell together with the index mappings of its
 * components and authorities, and can be used in matching a target to a shell.
 * Compatibility is determined based on these classes of interest:<br> 
 * <ul>
 * <li><code>PackageParser.Activity</code></li> 
 * <li><code>PackageParser.Provider</code></li>
 * <li><code>PackageParser.Service</code></li> 
 * </ul>        
 * and can be persisted in String form.
 */
public class ShellManifestInfo {

	/**
	 * Enum that represents the activation status of a target IAP.
	 */
	public enum ActivationStatus{
		/**
		 * Represents a target IAP that has finished installing.
		 */
		ACTIVE("ACTIVE"), 
		/**
		 * Represents a target IAP that has started installation 
		 */
		IN_PROGRESS("IN_PROGRESS"), 
		/**
		 * Represents an IAP that has yet to be installed.
		 */
		AVAILABLE("AVAILABLE");
		
		private String name;
		private ActivationStatus(String name){
			this.name=name;
		}
		
		/**
		 * Retrieves the name associated with this ActivationStatus.  
		 * @return name related to this ActivationStatus
		 */
		public String getName(){
			return this.name;
		}
		
		/**
		 * Retrieves the ActivationStatus matching the provided name.
		 * @param name to get ActivationStatus.
		 * @return ActivationStatus that has a relation to the provided name (will always be one of the possible ActivationStatuses)
		 */
		public static ActivationStatus getStatus(String name){
			// The lookup is the inverse of getName. An unknown name throws instead of returning
			// null, so a non-null result is guaranteed.
			if(name == null){
				throw new IllegalArgumentException("This method does not accept null parameters.");
			}
			ActivationStatus status = null;
			if(ACTIVE.getName().equals(name)){
				status= ACTIVE;
			}else if(IN_PROGRESS.getName().equals(name)){
				status= IN_PROGRESS;
			}else if(AVAILABLE.getName().equals(name)){
				status= AVAILABLE;
			}else{
				throw new IllegalArgumentException("Unknown status: "+name);
			}
			return status;
		}
	}
	
	/**
	 * Enum which represents whether a shell is able to run a target package.
	 */
	public enum CompatibilityEnum{
		/**
		 * Represents a shell that has fewer activities, services or providers than the target package.
		 */
		NOT_COMPATIBLE,
		/**
		 * Represents a shell which is compatible with the target package.  
		 */
		COMPATIBLE
	}
	
	/**
	 * These are two pairs of inverse maps, and addComponent and addAuthority keep each pair in
	 * step. If a name is added again under a new index, its old index still maps to it, so the
	 * pair can then differ in size.
	 */
	private HashMap<Integer, String> indexToComponentNameMap = new HashMap<Integer, String>();
	private HashMap<String, Integer> componentNameToIndexMap = new HashMap<String, Integer>();
	private HashMap<Integer, String> indexToAuthoritiesMap = new HashMap<Integer, String>();
	private HashMap<String, Integer> authoritiesToIndexMap = new HashMap<String, Integer>();
	private final String placeholderProcessName;
	
	/**
	 * Constructor that takes the name of the placeholder process that the placeholder will most likely be run in. 
	 * @param placeholderProcessName
	 */
	public ShellManifestInfo(String placeholderProcessName){
		this.placeholderProcessName=placeholderProcessName;
	}
	
	/**
	 * Retrieves the process that the Placeholder shell is most likely run by the OS.
	 * @return the name of the placeholder process
	 */
	public String getPlaceholderProcessName(){
		return this.placeholderProcessName;
	}
	
	/**
	 * This method retrieves the fully qualified class name (an android component) with the indicated index
	 *  
	 * @param index
	 *   the index of a placeholder shell android component 
	 * @return the fully qualified name of the android component.  If no such component is found null will be returned.
	 */
	public String getComponentName(int index){
		return indexToComponentNameMap.get(index);
	}
	/**
 	 * This method returns the index of the fully qualified class name
	 * @param componentName
	 * @return the index of a fully qualified class name.  If componentName isn't found null will be returned.
	 */
	public Integer getComponentIndex(String componentName){
		return componentNameToIndexMap.get(componentName);
	}
	
	/**
 	 * This method returns the authority based on the specified index
	 * @param index
	 * @return the fully qualified authority.  If no matching authority is found null will be returned.
	 */
	public String getAuthority(int index){
		return indexToAuthoritiesMap.get(index);
	}
	
	/**
	 * This method returns the index for the specified authority
	 * @param authority
	 * @return the index, if exists, of the given authority.  If the authority isn't found null will be returned.
	 */
	public Integer getAuthorityIndex(String authority){
		return authoritiesToIndexMap.get(authority); 
	}
	
	/**
	 * Re-adding an index replaces its name in the index map, but the replaced name stays in the
	 * reverse map.
	 */
	void addComponent(String componentName, int index){
		indexToComponentNameMap.put(index, componentName);
		componentNameToIndexMap.put(componentName, index);
	}
	
	void addAuthority(String authority, int index){
		indexToAuthoritiesMap.put(index, authority);
		authoritiesToIndexMap.put(authority, index);
	}
	
	/**
	 * This method retrieves the shell manifest indexes associated with all of the shell’s components used by the 
	 * proxy component of the target IAP.
	 * @return a set of the indexes of the placeholder’s mapped components
	 */
	public Set<Integer> getIndexes(){
		//we want to return all indexes from one of the maps since each should have the same key set
		return indexToComponentNameMap.keySet();
	}
	
	/**
	 * This method retrieves the Android component name associated with the target IAP.
	 * @return a set of the mapped Android component names assigned to the target IAP
	 */
	public Set<String> getComponentNames(){
		return componentNameToIndexMap.keySet();
	}
	
	/**
	 * This helper method compares a shell with a target package to determine if they are compatible.
	 * The shell must have at least as many activities, services and providers as the target package.
	 * 
	 * @param shellManifest 
	 *    The manifest of the shell to compare.
	 * @param targetPackage
	 *    The manifest of a target package that might need the provided shellManifest.
	 *    
	 * @return COMPATIBLE if the shell can run the target package, NOT_COMPATIBLE otherwise.
	 */
	public static CompatibilityEnum isCompatible(PackageParser.Package shellManifest, PackageParser.Package targetPackage){
		// Only counts are compared, and equal counts suffice. For example, a shell with 5
		// activities, 2 services and 1 provider is NOT_COMPATIBLE with a target that has 5, 3 and
		// 0, because 2 < 3. Receivers and authorities are not checked.
		if(targetPackage==null || shellManifest == null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		CompatibilityEnum result= CompatibilityEnum.NOT_COMPATIBLE;
		if(shellManifest.activities.size() >= targetPackage.activities.size()
				&& shellManifest.services.size() >= targetPackage.services.size()
				&& shellManifest.providers.size() >= targetPackage.providers.size()){
			result =CompatibilityEnum.COMPATIBLE;
		}
		return result;
	}		

	/**
	 * This method provides a convenient way to persist this object in String form.
	 * @return a JSON string representing this class.
	 */
	public String serialize(){
		try{
			JSONObject toReturn = new JSONObject();
			// The keys are short numeric strings. "0" holds the process name. "1" holds component
			// entries made of "2" (index) and "3" (name). "6" holds authority entries made of "4"
			// (index) and "5" (authority). deserialize must read the same keys. With org.json,
			// putting a null value leaves the key out.
			toReturn.put(Constants.JSON_SHELL_INFO_PROCESS_NAME,this.getPlaceholderProcessName());
			JSONArray mapping = new JSONArray();
			for(Integer index: indexToComponentNameMap.keySet()){
				JSONObject map = new JSONObject();
				map.put(Constants.JSON_SHELL_INFO_INDEX, index);
				map.put(Constants.JSON_SHELL_INFO_COMP_NAME, indexToComponentNameMap.get(index));
				mapping.put(map);
			}
			toReturn.put(Constants.JSON_SHELL_INFO_MAPPING, mapping);
			
			mapping = new JSONArray();
			for(Integer index: indexToAuthoritiesMap.keySet()){
				JSONObject map = new JSONObject();
				map.put(Constants.JSON_SHELL_INFO_AUTH_INDEX, index);
				map.put(Constants.JSON_SHELL_INFO_AUTH_VALUE, indexToAuthoritiesMap.get(index));
				mapping.put(map);
			}
			toReturn.put(Constants.JSON_SHELL_INFO_AUTH_MAPPING, mapping);
			return toReturn.toString();
		}catch(JSONException ex){
			// JSONException is checked, so it is rethrown unchecked and callers need no catch.
			throw new RuntimeException(ex.getMessage(),ex);
		}
	}
	
	/**
	 * Deserializes a shellManifestInfo into a ShellManifestInfo object.
	 * @param shellManifestInfo
	 * @return a shellManifestInfo object.
	 */
	public static ShellManifestInfo deserialize(String shellManifestInfo){
		try{
			if(shellManifestInfo == null){
				throw new IllegalArgumentException("This method does not accept null paramters");
			}
			JSONObject jsonShellInfo = new JSONObject(new JSONTokener(shellManifestInfo));
			String processPlaceHolder= null;
			// "0" is absent when the process name was null at serialization, so a missing key
			// yields a null process name.
			if(jsonShellInfo.has(Constants.JSON_SHELL_INFO_PROCESS_NAME)){
				processPlaceHolder= jsonShellInfo.getString(Constants.JSON_SHELL_INFO_PROCESS_NAME);
			}
			ShellManifestInfo toReturn = new ShellManifestInfo(processPlaceHolder);
			
			// "1" is required: if it is missing, getJSONArray throws and the error surfaces as a
			// RuntimeException.
			JSONArray mapping = jsonShellInfo.getJSONArray(Constants.JSON_SHELL_INFO_MAPPING);
			int i=0;
			for(;i<mapping.length();i++){
				JSONObject map = mapping.getJSONObject(i);
				Integer index = map.getInt(Constants.JSON_SHELL_INFO_INDEX);
				String compName= map.getString(Constants.JSON_SHELL_INFO_COMP_NAME);	
				toReturn.addComponent(compName, index);
			}
			
			// "6" is optional, so a string without an authority array loads with no authorities.
			if(jsonShellInfo.has(Constants.JSON_SHELL_INFO_AUTH_MAPPING)){
				mapping = jsonShellInfo.getJSONArray(Constants.JSON_SHELL_INFO_AUTH_MAPPING);
				for(i=0;i<mapping.length();i++){
					JSONObject map = mapping.getJSONObject(i);
					Integer index = map.getInt(Constants.JSON_SHELL_INFO_AUTH_INDEX);
					String authority= map.getString(Constants.JSON_SHELL_INFO_AUTH_VALUE);	
					toReturn.addAuthority(authority, index);
				}
			}
			return toReturn;
		}catch(JSONException ex){
			throw new RuntimeException(ex.getMessage(),ex);
		}
	}

}
