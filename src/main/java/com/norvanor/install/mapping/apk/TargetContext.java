package com.norvanor.install.mapping.apk;

import android.os.Bundle;

import com.norvanor.ProxyClassEnums;
import com.norvanor.install.mapping.TargetFiles;
import com.norvanor.manifestparser.PackageParser;
import com.norvanor.util.AndroidComponent;
import com.norvanor.util.Constants;

import java.util.HashSet;
import java.util.Map;

/**
 * This class provides a readable form of the information required to run the target IAP and can be used in matching a target to a shell.
 * This class wraps `TargetManifestInfo`, which also provides several methods to obtain various target data points.
 * 
 * The two important data points exposed by a 'Target Context' are:
 * <ul>
 * <li>Proxy Components provided by the target - which can be obtained from the method `getTargetInfo`.</li>
 * <li>Target Application Class - which can be obtained from the method `getTargetApplicationClassname`.</li>
 * </ul>        
 */
public class TargetContext {

	private TargetManifestInfo targetInfo= null;
	private String packageName= null;
	private TargetFiles targetFiles=null;
	private String targetApplicationClassname = null;
	/**
	 * @param pi 
	 * 	  A parsed package from the target package's AndroidManifest.xml file.
	 * @param tf
	 *    The class instance of a target IAP resources.
	 * @param userComponentMap
	 *    The user component map, keyed by component class name.
	 * @param ignoreConfigChangesMismatch
	 *    if true activities that specify configChanges are accepted.
	 */
	public TargetContext(PackageParser.Package pi, TargetFiles tf, Map<String, AndroidComponent> userComponentMap, boolean ignoreConfigChangesMismatch){
		// The caller's package is modified in place: metadata is added and component names are
		// rewritten by TargetManifestInfo.
		if(pi==null || userComponentMap==null || tf == null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		
		PackageParser.ApplicationInfo ai= pi.applicationInfo; 
		if(ai==null){
			throw new IllegalStateException("No ApplicationInformation found.");
		}
		
		//target variables
		targetFiles= tf;
		packageName= pi.packageName;		
		targetInfo = new TargetManifestInfo(ignoreConfigChangesMismatch);
		
		if(ai.metaData == null){
			ai.metaData= new Bundle();
		}
		// The false default is written only when the key is absent, so a value already in the
		// manifest is kept.
		if(!ai.metaData.containsKey(Constants.IS_PROXY_ENV)){
			ai.metaData.putBoolean(Constants.IS_PROXY_ENV, false);
		}
		
		// A component that TargetManifestInfo rejects is skipped silently if its name is one of
		// these internal names; any other rejected name throws.
		HashSet<String> internalComponents= new HashSet<String>();
		for(ProxyClassEnums.InsightInternalComponent comp:ProxyClassEnums.InsightInternalComponent.values()){
			internalComponents.add(comp.getName());
		}
		
		//add application to manifest info Application
		targetInfo.addApplicationInfo(pi.applicationInfo);
		targetInfo.addUserComponentMap(userComponentMap);
		
		//parse manifest for target info
		if(pi.activities!=null){
			for(PackageParser.Activity activity: pi.activities){
				// When addActivity rejects an activity over configChanges, it has already renamed
				// info.name to the proxy class. The internal-name check then sees that new name.
				if(!targetInfo.addActivity(activity)){
					if(!internalComponents.contains(activity.info.name)){
						throw new IllegalStateException("The target IAP contains an Activity with a name value: "
                            + activity.info.name
                            +" which is not valid. Target IAP must have Activities  with a name value of "
                            + "ActivityProxy or one of its subclasses, a com.norvanor.Target meta-data tag, and "
                            + "may not specify configChanges. A target may specify configChanges if it also has "
                            + "specified the NamedPlaceholder meta-data tag.");
					}
				}
			}
		}
		if(pi.providers!=null){			
			for(PackageParser.Provider provider: pi.providers){
				if(!targetInfo.addProvider(provider)){
					if(!internalComponents.contains(provider.info.name)){
						throw new IllegalStateException("The target IAP contains a ContentProvider with a name value: "
                                + provider.info.name
                                +" which is not valid. Target IAP must have ContentProviders with a name value of "
                                + "ContentProviderProxy or one of its subclasses.");
					}
				}
			}
		}
		if(pi.services!=null){
			for(PackageParser.Service serviceInfo: pi.services){
				if(!targetInfo.addService(serviceInfo)){
					if(!internalComponents.contains(serviceInfo.info.name)){
						throw new IllegalStateException("The target IAP contains a Services with a name value: "
                                + serviceInfo.info.name
                                +" which is not valid. Target IAP must have Services with a name value of "
                                + "ServiceProxy or one of its subclasses.");
					}
				}
			}
		}
		if(pi.receivers!=null){
			for(PackageParser.Receiver receiver: pi.receivers){
				if(!targetInfo.addReceiver(receiver)){
					if(!internalComponents.contains(receiver.info.name)){
						throw new IllegalStateException("The target IAP contains a Receiver with a name value: "
                                + receiver.info.name
                                +" which is not valid. Target IAP must have Receivers with have a name value "
                                + "of BroadcastReceiverProxy or one of its subclasses.");
					}
				}
			}
		}
		if(pi.requestedPermissions!=null){
			for(String permission : pi.requestedPermissions){
				targetInfo.addRequestedPermission(permission);
			}
		}
		
		// metaData is never null here because it was created above. With an empty user map, the
		// application class comes only from the "com.norvanor.Application" meta-data. With a
		// non-empty map, the meta-data is ignored.
		if(ai.metaData!=null && userComponentMap.isEmpty()){
			this.targetApplicationClassname =ai.metaData.getString(Constants.APP_META_DATA_APPLICATION);
		}else if(!userComponentMap.isEmpty()){
					
			//find target application class
			if(ai.className!=null && !"".equals(ai.className)){
				String classname = ai.className;
				AndroidComponent andComponent = userComponentMap.get(classname);
				if(andComponent == null){
					// For package "com.example", ".App" and "App" both become "com.example.App".
					// If neither that form nor the raw name is in the map, the class name stays
					// null.
					if(!classname.startsWith(".")){
						classname =ai.packageName+ "."+classname;
					}else{
						classname = ai.packageName+classname;
					}
					andComponent= userComponentMap.get(classname);
				}
				if(andComponent!=null){
					this.targetApplicationClassname=classname;
				}
			}
		}
		 
	}
	
	
	/**
	 * This method provides access to the target information for this Target Context.
	 * @return the target information for this Target Context.
	 */
	public TargetManifestInfo getTargetInfo(){
		return targetInfo;
	}
	
	/**
	 * This method provides access to the package name for this Target Context.
	 * @return the package name
	 */
	public String getPackageName(){
		return packageName;
	}
	
	/**
	 * This method provides access to the target IAP resources.
	 * @return the target IAP resources
	 */
	public TargetFiles getTargetFiles(){
		return targetFiles;
	}

	/**
	 * This method provides read access to the TargetApplication java class name for this Target Context.
	 * @return the targetApplicationClassname
	 */
	public String getTargetApplicationClassname() {
		return targetApplicationClassname;
	}

}
