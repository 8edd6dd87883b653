/*
 * Unchecked exception carrying no message or cause, so throwers need not declare it.
 */
package com.norvanor.util;

public class FailedToFreeEnoughCacheException extends RuntimeException {
	private static final long serialVersionUID = 2352532789933359393L;
}
