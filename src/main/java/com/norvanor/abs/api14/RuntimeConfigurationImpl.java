/*
 * Applies per-activity display settings to the one Activity given at construction: title,
 * requested orientation, theme, window flags and action bar options. Each setter writes straight
 * to that activity or its window.
 */
package com.norvanor.abs.api14;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.norvanor.abs.RuntimeConfiguration;

public class RuntimeConfigurationImpl implements RuntimeConfiguration {

	/**
	 * Never null, because the constructor rejects null.
	 */
	private Activity targetActivity;
		
	public RuntimeConfigurationImpl(Activity target) {
		// Rejecting null here lets the other setters call the activity without checking it first.
		if (target == null) {
			throw new IllegalArgumentException("This method does not accept null parameters.");
		}
		targetActivity = target;
	}
	@Override
	public void setIcon(int icon) {
		//Unsupported at this time.
	}
	@Override
	public void setLabel(int label) {
		targetActivity.setTitle(label);
	}
	@Override
	public void setNonLocalizedLabel(CharSequence nonLocalizedLabel) {
		targetActivity.setTitle(nonLocalizedLabel);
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
	public void setHardwareAccelerated(boolean flag) {
		// A false flag does nothing, so hardware acceleration can be turned on here but never
		// cleared.
		if (flag)
			targetActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,	WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);			
	}
	
	@Override
	public void setSplitActionBarWhenNarrow(boolean flag) {
		// Like the acceleration setter, false leaves any earlier uiOptions value in place.
		if (flag) 
			targetActivity.getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		
	}
	@Override
	public void setActionBarIcon(int icon) {
		// getActionBar can return null, for example on a window without an action bar, and in that
		// case the icon is skipped silently.
		if(targetActivity != null && targetActivity.getActionBar() != null) targetActivity.getActionBar().setIcon(icon);
		
	}
	@Override
	public void setDefaultDisplayHomeAsUp(boolean val) {
		// Skipped silently when there is no action bar, the same as setActionBarIcon.
		if(targetActivity != null && targetActivity.getActionBar() != null) targetActivity.getActionBar().setDisplayHomeAsUpEnabled(val);
		
	}

}
