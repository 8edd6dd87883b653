/*
 * Stand-in for the RefreshActionItem library, which is not served here: how progress is shown.
 */
package com.manuelpeinado.refreshactionitem;

public enum ProgressIndicatorType {
	INDETERMINATE
}
