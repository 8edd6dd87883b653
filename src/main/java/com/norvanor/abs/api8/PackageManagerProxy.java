package com.norvanor.abs.api8;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/**
 * The level 8 PackageManager: level 7's proxy plus the calls that level 8 added, which name
 * neither components nor the target package and so pass straight through.
 */
public class PackageManagerProxy extends com.norvanor.abs.api7.PackageManagerProxy {

	private PackageManager target;

	@Override
	public void setTarget(PackageManager target) {
		super.setTarget(target);
		this.target = target;
	}

	@Override
	public boolean addPermissionAsync(PermissionInfo info) {
		return target.addPermissionAsync(info);
	}

	@Override
	public String[] canonicalToCurrentPackageNames(String[] packageNames) {
		return target.canonicalToCurrentPackageNames(packageNames);
	}

	@Override
	public String[] currentToCanonicalPackageNames(String[] packageNames) {
		return target.currentToCanonicalPackageNames(packageNames);
	}
}
