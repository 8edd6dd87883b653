/*
 * Declares setters for activity settings such as label, icon, theme, orientation and action bar
 * options; RuntimeConfigurationFactory builds implementations around a given Activity.
 */
package com.norvanor.abs;

public interface RuntimeConfiguration {
	public abstract void setLabel(int labelId);
	public abstract void setNonLocalizedLabel(CharSequence label);
	public abstract void setIcon(int icon);
	public abstract void setTheme(int theme);
	public abstract void setScreenOrientation(int screenOrientation);
	public abstract void setHardwareAccelerated(boolean hardwareAccelerated);
	public abstract void setActionBarIcon(int argId);
	public abstract void setDefaultDisplayHomeAsUp(boolean defaultDisplayHomeAsUp);
	public abstract void setSplitActionBarWhenNarrow(boolean splitActionBarWhenNarrow);
}
