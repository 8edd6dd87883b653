/*
 * Checked exception whose only state is the error message handed to its superclass.
 */
package com.norvanor.util;

public class IAPInstallFailedException extends Exception {
	private static final long serialVersionUID = -5913353851753759521L;

	public IAPInstallFailedException(final String errorMessage) {
		super(errorMessage);
	}
}
