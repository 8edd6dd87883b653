/*
 * Checked exception with no message; throwing methods must declare or catch it.
 */
package com.norvanor.util;

public class FileSystemFullException extends Exception {
	private static final long serialVersionUID = 5408388332165476245L;
}
