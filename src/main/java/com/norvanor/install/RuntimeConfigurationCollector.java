/*
 * Records each RuntimeConfiguration setter call in a public field, so callers can read the
 * collected values directly after configuring. Setters overwrite without checks, so the last call
 * for a value wins. reset returns every field to its initial default, which lets one instance be
 * reused.
 */
package com.norvanor.install;

import com.norvanor.abs.RuntimeConfiguration;

/**
 * This is a mutator version of {@link RuntimeConfiguration}.
 * 
 *
 */
public class RuntimeConfigurationCollector implements RuntimeConfiguration{

	public int iconResourceId=0;
	public int labelResourceId=0;
	public CharSequence label=null;
	public int screenOrientationConfig=0;
	public int themeId=0;
	public int actionBarIcon=0;
	public boolean accelerated = false;
	public boolean splitActionBarWhenNarrow = false;
	public boolean defaultDisplayHomeAsUp = false;

	/**
	 * Clears all values back to default.
	 */
	public void reset() {
		// These values must match the field initializers above so a reset instance reads the same
		// as a new one; any field added above needs a line here too.
		iconResourceId=0;
		labelResourceId=0;
		label=null;
		screenOrientationConfig=0;
		themeId=0;
		actionBarIcon=0;
		accelerated = false;
		splitActionBarWhenNarrow = false;
		defaultDisplayHomeAsUp = false;
	}

	@Override
	public void setIcon(int resourceId) {
		iconResourceId = resourceId;
	}

	@Override
	public void setActionBarIcon(int resourceId) {
		actionBarIcon = resourceId;
	}

	@Override
	public void setLabel(int resourceId) {
		// labelResourceId and label are stored separately, so setting one leaves the other
		// unchanged.
		labelResourceId=resourceId;
	}

	@Override
	public void setNonLocalizedLabel(CharSequence label) {
		this.label = label;
	}

	@Override
	public void setScreenOrientation(int screenOrientationEnum) {
		this.screenOrientationConfig = screenOrientationEnum;
	}

	@Override
	public void setTheme(int resId) {
		this.themeId = resId;
	}

	@Override
	public void setHardwareAccelerated(boolean accelerated) {
		this.accelerated = accelerated;
	}

	@Override
	public void setSplitActionBarWhenNarrow(boolean split){
		this.splitActionBarWhenNarrow = split;
	}

	@Override
	public void setDefaultDisplayHomeAsUp(boolean display){
		this.defaultDisplayHomeAsUp = display;
	}
	
}
