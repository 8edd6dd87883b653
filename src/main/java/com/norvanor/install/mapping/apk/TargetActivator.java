package com.norvanor.install.mapping.apk;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.norvanor.ProxyEnvironment;
import com.norvanor.install.IASInstallProvider;
import com.norvanor.install.commands.InstallCommand;
import com.norvanor.util.Constants;

import java.util.List;

/**
 * This class activates target IAP packages by performing the following tasks:<br>
 * <ul> 
 * <li> Stop the target's placeholder process
 * <li> Execute the target mapping's activate commands
 * <li> Persist the activation info through the install provider
 * </ul>
 */
public class TargetActivator {
	
	private static final String TAG = "TargetActivator";
	
	/**
	 * Activates a target IAP with the given placeholder.
	 * @param context
	 * 	  The application context.
	 * @param mapping
	 * 	  A target IAP instance.
	 * @param placeholder
	 *    the placeholder that should run the target.
	 * @param forceActivation
	 * 	  if true the target is activated even when its placeholder process is the current process.
	 */
	public static void activateTarget(Context context, IAPTargetMapping mapping, ShellManifestInfo placeholder,boolean forceActivation){
		if(context == null || mapping == null || placeholder==null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		
		// IN_PROGRESS is set first. The private activateTarget then upgrades it to ACTIVE or
		// leaves it, and the persisted status reflects that result.
		mapping.attachShellManifestInfo(placeholder,ShellManifestInfo.ActivationStatus.IN_PROGRESS);
		activateTarget(context, forceActivation, mapping);
		persistActivationInfo(context, mapping, placeholder);
	}
	
	/**
	 * Activates a target IAP. If the target is already active, its placeholder process is stopped instead.
	 * This method assigns an available placeholder to the target unless one is already assigned to the target.
	 * @param context
	 * 	  the application context
	 * @param targetPkgName
	 * 	  The target IAP package name to activate
	 * @param forceActivation
	 * 	  if true the target is activated even when its placeholder process is the current process.
	 */
	public static IAPTargetMapping activateTarget(Context context, String targetPkgName, boolean forceActivation){
		if(targetPkgName == null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		
		//Get mapping
		IAPTargetMapping mapping= IAPTargetMapping.getTargetMapping(context, targetPkgName);

		if(mapping==null){
			throw new IllegalArgumentException("Unable to find any target mapping with target packagename: "+ targetPkgName);
		}
		//if mapping doesn't have a target shellmanifest info assigned to it, give it an available one
		ShellManifestInfo placeholder = mapping.getShellManifestInfo();
		// A placeholder is fetched only when none is assigned. getPlaceholder throws
		// IllegalStateException when the provider has none to give.
		if(placeholder==null){
			placeholder = getPlaceholder(context);
			mapping.attachShellManifestInfo(placeholder, ShellManifestInfo.ActivationStatus.IN_PROGRESS);
		}
		
		// An already active target only has its placeholder process stopped. No commands run and
		// nothing is persisted.
		if(mapping.isActive()){
			TargetActivator.killProcess(context, mapping, placeholder);
		}else{
			TargetActivator.activateTarget(context, forceActivation, mapping);
			TargetActivator.persistActivationInfo(context, mapping, placeholder);
		}
		return mapping;
	}

	/**
	 * The status written is the one left by activation: ACTIVE, or IN_PROGRESS when activation was
	 * postponed.
	 */
	private static void persistActivationInfo(Context context, IAPTargetMapping mapping, ShellManifestInfo placeholder){
		ContentValues cv = new ContentValues();
		cv.put(Constants.PROVIDER_TARGET_PKG_NAME, mapping.getTargetPackageName());
		cv.put(Constants.PROVIDER_JSON_PLACEHOLDER_PROCESS, placeholder.getPlaceholderProcessName());
		cv.put(Constants.PROVIDER_JSON_ACTIVATION_STATUS, mapping.getActivationStatus().getName());
		cv.put(Constants.PROVIDER_IS_PROXY_ENV, true);
		context.getContentResolver().insert(IASInstallProvider.CONTENT_URI_ACTIVATION(context), cv);
	}
	
	//wraps activation related tasks
	private static void activateTarget(Context context, boolean forceActivation, IAPTargetMapping mapping){
		
		ShellManifestInfo placeholder= mapping.getShellManifestInfo();
		
		boolean activatingInCurrentProccess = false;
		String currentProcessName = ProxyEnvironment.getProcessName(context);
		// The == test matches when both names are null. equals covers names that are equal but are
		// different String objects.
		if(placeholder.getPlaceholderProcessName() == currentProcessName || 
				(placeholder.getPlaceholderProcessName()!=null && placeholder.getPlaceholderProcessName().equals(currentProcessName))){
			activatingInCurrentProccess = true;
		}
		// Activation is postponed when it is not forced and the placeholder runs in this process.
		// In that case no commands run.
		if(!forceActivation && activatingInCurrentProccess){
			Log.i(TAG,"Postponing install of target: " + mapping.getTargetPackageName()
				+". The target's mapped process is currently running.");
			mapping.setActivationStatus(ShellManifestInfo.ActivationStatus.IN_PROGRESS);			
		}
		// The process is stopped only when it is another process, so the caller never kills
		// itself.
		if(!activatingInCurrentProccess){
			TargetActivator.killProcess(context, mapping, placeholder);
		}
		
		// A forced activation in the current process runs the commands without stopping the
		// process.
		if(forceActivation || !activatingInCurrentProccess){		
			for(InstallCommand command : mapping.getActivateCommands()){
				command.execute(context, placeholder);
			}
			mapping.setActivationStatus(ShellManifestInfo.ActivationStatus.ACTIVE);
		}
	}
	
	/**
	 * Stops every running process whose name matches the placeholder's process name.
	 * @param context
	 *	  the application context
	 * @param mapping
	 * 	  The target mapping object
	 * @param placeholder
	 * 	  The shell manifest info holding the process name to stop
	 */
	public static void killProcess(Context context, IAPTargetMapping mapping, ShellManifestInfo placeholder){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList  = activityManager.getRunningAppProcesses();
		String targetProcessName= placeholder.getPlaceholderProcessName();
		for(ActivityManager.RunningAppProcessInfo procInfo:appList)
		{
			// A null placeholder name matches only processes whose name is also null.
			if(targetProcessName == procInfo.processName || (targetProcessName!=null && targetProcessName.equals(procInfo.processName))){
				Log.i(TAG,"Stopping process: "+procInfo.processName+". This process has been assigned to Application: "+mapping.getTargetPackageName());
				android.os.Process.killProcess(procInfo.pid);
			}
		}
	}
	
	private static ShellManifestInfo getPlaceholder(Context context){
		Cursor cursor = null;
		try{
			// The first column of the first row must hold a string produced by
			// ShellManifestInfo.serialize. A null cursor or an empty result throws
			// IllegalStateException.
			cursor= context.getContentResolver().query(IASInstallProvider.CONTENT_URI(context),
					new String[]{Constants.QUERY_AVAILABLE_PLACEHOLDER},
					null, null, null);
			if(cursor==null){
				throw new IllegalStateException("No available Shell Placeholder found.");
			}
			if(cursor.moveToFirst()){	
				return ShellManifestInfo.deserialize(cursor.getString(0));
			}else{
				throw new IllegalStateException("No data returned from cursor.");
			}
		}finally{
			// Close errors are swallowed so they cannot replace the result or the original
			// exception.
			try{if(cursor!=null)cursor.close();}catch(Exception ex){/*ignored*/}
		}
	}
		
}
