/*
 * Unchecked exception without message or cause; callers need not declare it.
 */
package com.norvanor.util;

public class CacheDirReadOnlyException extends RuntimeException {
	private static final long serialVersionUID = 2352532789933359393L;
}
