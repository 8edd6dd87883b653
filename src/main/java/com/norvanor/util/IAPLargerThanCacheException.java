/*
 * Unchecked exception with no message or cause beyond its serial version ID.
 */
package com.norvanor.util;

public class IAPLargerThanCacheException extends RuntimeException {
	private static final long serialVersionUID = -108981589905569406L;
}
