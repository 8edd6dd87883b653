package com.norvanor.install.mapping.apk;

import android.os.Bundle;

import com.norvanor.ProxyClassEnums;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.AndroidComponent;
import com.norvanor.util.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides a readable form of the information required to run the target IAP and can be used in matching a target to a shell.
 * It is wrapped by the TargetContext and holds these classes of interest:<br> 
 * <ul>
 * <li><code>PackageParser.Activity</code></li> 
 * <li><code>PackageParser.Receiver</code></li>
 * <li><code>PackageParser.Provider</code></li>
 * <li><code>PackageParser.Service</code></li> 
 * </ul>        
 */
public class TargetManifestInfo {

    /**
     * These hold only accepted components, in manifest order.
     */
    private List<PackageParser.Activity> activities= new ArrayList<PackageParser.Activity>();
    private List<PackageParser.Provider> providers= new ArrayList<PackageParser.Provider>();
    private List<PackageParser.Receiver> receivers = new ArrayList<PackageParser.Receiver>();
    private List<PackageParser.Service> services = new ArrayList<PackageParser.Service>();
    /**
     * This is a set, so repeated permissions are kept once.
     */
    private Set<String> requestedPermissions = new HashSet<>();
    private PackageParser.ApplicationInfo applicationInfo;
    private boolean ignoreConfigChangesMissmatch;
    private Map<String,AndroidComponent> userComponentMap;
    
    public TargetManifestInfo(boolean ignoreConfigChangesMissmatch){
    	this.ignoreConfigChangesMissmatch= ignoreConfigChangesMissmatch;
    }
    
    /**
     * The map is wrapped in a read-only view, so later changes made by the caller to the map still
     * show through. This must be called before any add method.
     */
    void addUserComponentMap(Map<String,AndroidComponent> userComponentMap){
		this.userComponentMap=Collections.unmodifiableMap(userComponentMap);
	}
	
    void addApplicationInfo(PackageParser.ApplicationInfo appInfo){
    	this.applicationInfo=appInfo;
    }
    
    /**
     * Retrieves the targets package application element.
     * @return application info
     */
    public PackageParser.ApplicationInfo getApplicationInfo(){
    	return this.applicationInfo;
    }
    
    
	/**
	 * Returns true when the activity was accepted. An activity without a proxy type is resolved
	 * through the user map, first by its name as written and then by its package-qualified name.
	 * If both lookups miss, it returns false and the activity is left unchanged. An activity that
	 * already has a proxy type must carry "com.norvanor.Target" meta-data or this throws.
	 */
	boolean addActivity(PackageParser.Activity activity) {
    	boolean added=false;  
    	boolean isNamedPlaceholder = false;
    	
		//if proxy type is already set only validate its meta-data
		if(activity.proxyType==null){
			
			//read target name, set proxy type, and set target name to place holder
			String classname = activity.info.name;
			AndroidComponent andComponent = userComponentMap.get(classname);
			if(andComponent == null){
				// For package "com.example", ".Main" and "Main" both become "com.example.Main".
				if(!classname.startsWith(".")){
					classname =this.applicationInfo.packageName+ "."+classname;
				}else{
					classname = this.applicationInfo.packageName+classname;
				}
				andComponent= userComponentMap.get(classname);
				if(andComponent==null) return added;
			}
			activity.proxyType=ProxyClassEnums.ActivityProxyClassesEnum.getEnum(andComponent);
			// The activity now points at the proxy class. The real class name is kept in meta-data
			// so it can still be found.
			activity.info.name= activity.proxyType.getName();
			if(activity.metaData == null){
				activity.metaData = new Bundle();
			}
			// This is the name that matched the map: the raw name if it matched, otherwise the
			// qualified form.
			activity.metaData.putString(Constants.COMPONENT_META_DATA_NAME, classname);
		}else{
			this.checkIfComponentIsValid(activity.metaData);
			if(activity.metaData!=null && activity.metaData.containsKey(Constants.ACTIVITY_META_DATA_NAMED_PLACEHOLDER))
				isNamedPlaceholder=true;
		}
		
		// An activity with configChanges is accepted only when the flag is set or it is a named
		// placeholder. When it is rejected here, it has already been renamed and tagged.
		if(ignoreConfigChangesMissmatch || isNamedPlaceholder || activity.info.configChanges==0){
			activities.add(activity);
			added=true;
		}
		return added;
	}

	/**
     * This method gets a list of proxy activities associated with target IAP.
     * @return an unmodifiable list of activities that the target IAP provides
     */
	public List<PackageParser.Activity> getActivities() {
		return Collections.unmodifiableList(this.activities);
	}
	
	/**
     * This method adds a receiver of the target IAP as a proxy receiver.
     * @return false if the receiver has no proxy type and is not found in the user component map, true otherwise
     */
	boolean addReceiver(PackageParser.Receiver receiver) {
    	//if proxy type is already set only validate its meta-data
		if(receiver.proxyType==null){
			
			//read target name, set proxy type, and set target name to place holder
			String classname = receiver.info.name;
				
			AndroidComponent andComponent = userComponentMap.get(classname);
			if(andComponent == null){
				if(!classname.startsWith(".")){
					classname = this.applicationInfo.packageName+ "."+classname;
				}else{
					classname = this.applicationInfo.packageName+classname;
				}
				andComponent = userComponentMap.get(classname);
				if(andComponent==null) return false;
			}
			receiver.proxyType=ProxyClassEnums.ReceiverProxyClassesEnum.getEnum(andComponent);
			receiver.info.name = receiver.proxyType.getName();
			if(receiver.metaData == null){
				receiver.metaData = new Bundle();
			}
			receiver.metaData.putString(Constants.COMPONENT_META_DATA_NAME, classname);
		}else{
			this.checkIfComponentIsValid(receiver.metaData);		
		}
		// Receivers, providers and services have no configChanges rule; once resolved or
		// validated, they are always added.
		receivers.add(receiver);
		return true;
	}
	public List<PackageParser.Receiver> getReceivers() {
		return Collections.unmodifiableList(this.receivers);
	}
	/**
     * This method adds a provider of the target IAP as a proxy provider.
     * @return false if the provider has no proxy type and is not found in the user component map, true otherwise
     */	
	boolean addProvider(PackageParser.Provider provider) {
		//if proxy type is already set only validate its meta-data
		if(provider.proxyType==null){			
			//read target name, set proxy type, and set target name to place holder
			String classname = provider.info.name;
			
			AndroidComponent andComponent = userComponentMap.get(classname);
			if(andComponent == null){
				if(!classname.startsWith(".")){
					classname = this.applicationInfo.packageName+ "."+classname;
				}else{
					classname = this.applicationInfo.packageName+classname;
				}
				andComponent = userComponentMap.get(classname);
				if(andComponent==null) return false;
			}
			provider.proxyType=ProxyClassEnums.ProviderProxyClassesEnum.getEnum(andComponent);
			provider.info.name = provider.proxyType.getName();
			if(provider.metaData == null){
				provider.metaData = new Bundle();
			}
			provider.metaData.putString(Constants.COMPONENT_META_DATA_NAME, classname);
		}else{
			this.checkIfComponentIsValid(provider.metaData);
		}
		providers.add(provider);	
		return true;
	}
	
	public List<PackageParser.Provider> getProviders() {
		return Collections.unmodifiableList(this.providers);
	}
	
	
	/**
     * This method adds a service of the target IAP as a proxy service.
     * @return false if the service has no proxy type and is not found in the user component map, true otherwise
     */
	boolean addService(PackageParser.Service serviceInfo) {
		
		if(serviceInfo.proxyType==null){			
			//read target name, set proxy type, and set target name to place holder
			String classname = serviceInfo.info.name;
			
			AndroidComponent andComponent = userComponentMap.get(classname);
			if(andComponent == null){
				if(!classname.startsWith(".")){
					classname = this.applicationInfo.packageName+ "."+classname;
				}else{
					classname = this.applicationInfo.packageName+classname;
				}
				andComponent = userComponentMap.get(classname);
				if(andComponent==null) return false;
			}
			serviceInfo.proxyType=ProxyClassEnums.ServiceProxyClassesEnum.getEnum(andComponent);
			serviceInfo.info.name = serviceInfo.proxyType.getName();
			if(serviceInfo.metaData == null){
				serviceInfo.metaData = new Bundle();
			}
			serviceInfo.metaData.putString(Constants.COMPONENT_META_DATA_NAME, classname);
		}else{
			this.checkIfComponentIsValid(serviceInfo.metaData);
		}
		services.add(serviceInfo);
		return true;
	}
	public List<PackageParser.Service> getServices() {
		return Collections.unmodifiableList(this.services);
	}
	
	/**
	 * This method is used to add permissions that this target requested.  
	 * 
	 * @param permission
	 */
	void addRequestedPermission(String permission) {
		if(permission == null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		this.requestedPermissions.add(permission);
	}
	
	/**
	 * This method returns a set of permissions that this target requested in its AndroidManifest.xml file.
	 * @return An unmodifiable set of requested permissions. 
	 */
	public Set<String> getRequestedPermissions(){
		return Collections.unmodifiableSet(this.requestedPermissions);
	}	
	
	private void checkIfComponentIsValid(Bundle metadata){		
		// This is shared by all component types. It throws for already-typed components that lack
		// the target meta-data.
		if(metadata==null || !metadata.containsKey(Constants.COMPONENT_META_DATA_NAME)){
			throw new IllegalStateException("All proxy components in this package must contain known targets however one or more proxy components do not have a meta-data tag with value: com.norvanor.Target");
		}
		
	}
	
}
