package com.norvanor.abs.api11;

import android.app.Activity;
import android.view.WindowManager;

import com.norvanor.abs.RuntimeConfiguration;

/**
 * Applies settings to the wrapped activity; the icon, split action bar and action bar icon setters
 * do nothing here.
 */
public class RuntimeConfigurationImpl implements RuntimeConfiguration {
	
	private Activity targetActivity;

	public RuntimeConfigurationImpl(Activity targetActivity) {
		// Checked once so later calls need no null test.
		if (targetActivity == null) throw new IllegalArgumentException("This method does not accept null parameters.");
		
		this.targetActivity = targetActivity;
	}
	
	@Override
	public void setIcon(int icon) {
		// Yeah, we can't at this level.  Deferring.
	}
	
	@Override
	public void setLabel(int label) {
		this.targetActivity.setTitle(label);
	}
	
	@Override
	public void setNonLocalizedLabel(CharSequence label) {
		this.targetActivity.setTitle(label);
	}
	
	@Override
	public void setScreenOrientation(int screenOrientation) {
		this.targetActivity.setRequestedOrientation(screenOrientation);
	}


	@Override
	public void setTheme(int resId) {
		this.targetActivity.setTheme(resId);
	}

	@Override
	public void setHardwareAccelerated(boolean enableUse) {
		// The flag is the mask; the value sets or clears hardware acceleration for the window.
		this.targetActivity.getWindow().setFlags(enableUse ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	@Override
	public void setSplitActionBarWhenNarrow(boolean flag) {
		// Alas, we cannot handle this here.
	}

	@Override
	public void setActionBarIcon(int iconRes) {
		// Alas, can't handle this here.
	}

	@Override
	public void setDefaultDisplayHomeAsUp(boolean displayUp) {
		// getActionBar() is null when the window has no action bar, and the call is skipped then.
		if (this.targetActivity != null && this.targetActivity.getActionBar() != null)
			this.targetActivity.getActionBar().setDisplayHomeAsUpEnabled(displayUp);
	}
	
}
