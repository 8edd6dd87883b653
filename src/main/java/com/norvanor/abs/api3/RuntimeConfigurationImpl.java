/*
 * Applies runtime configuration calls to the single Activity given at construction. Label, title
 * text, orientation and theme go straight to that activity. Icon, hardware acceleration, split
 * action bar, action bar icon and home-as-up settings are accepted and ignored.
 */
package com.norvanor.abs.api3;

import android.app.Activity;

import com.norvanor.abs.RuntimeConfiguration;

public class RuntimeConfigurationImpl implements RuntimeConfiguration {
	
	private Activity targetActivity;
	
	/**
	 * A null activity is rejected here, so the setters can use targetActivity without checking it.
	 */
	public RuntimeConfigurationImpl(Activity targetActivity){
		if (targetActivity == null){
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		this.targetActivity = targetActivity;
	}

	@Override
	public void setIcon(int resourceId){
		//NO-OP
	}
	
	@Override
	public void setLabel(int resourceId) {
		targetActivity.setTitle(resourceId);
	}

	@Override
	public void setNonLocalizedLabel(CharSequence brandingText) {
		targetActivity.setTitle(brandingText);
	}

	@Override
	public void setScreenOrientation(int screenOrientationConfig) {
		targetActivity.setRequestedOrientation(screenOrientationConfig);
	}

	@Override
	public void setTheme(int theme) {
		targetActivity.setTheme(theme);
	}
	
	@Override
	public void setHardwareAccelerated(boolean enabled) {
		//NO-OP
	}

	@Override
	public void setSplitActionBarWhenNarrow(boolean split) {
		//NO-OP
		
	}

	@Override
	public void setActionBarIcon(int resourceId) {
		//NO-OP
	}

	@Override
	public void setDefaultDisplayHomeAsUp(boolean isUp) {
		//NO-OP
	}
	
}
