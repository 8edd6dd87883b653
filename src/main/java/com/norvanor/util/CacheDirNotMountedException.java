/*
 * Unchecked exception carrying no message or cause, only a serial version ID.
 */
package com.norvanor.util;

public class CacheDirNotMountedException extends RuntimeException {
	private static final long serialVersionUID = 4290992016851239474L;
}
