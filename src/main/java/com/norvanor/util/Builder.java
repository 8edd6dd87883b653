/*
 * One-method contract: build returns a T, created however each implementer chooses.
 */
package com.norvanor.util;

public interface Builder<T> {
	T build();
}
