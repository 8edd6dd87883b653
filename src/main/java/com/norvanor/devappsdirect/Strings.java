package com.norvanor.devappsdirect;

/**
 * Text pieces shared by the screens.
 */
public final class Strings {

	/** Separates paragraphs of the licence dialog. */
	public static final String THREENEWLINES = "\n\n\n";

	private Strings() {
	}
}
