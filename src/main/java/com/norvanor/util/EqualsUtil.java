package com.norvanor.util;

public class EqualsUtil {

	/**
	 * Compares two objects for equality where either one or both objects may be
	 * null.
	 * 
	 * @param obj1
	 *            an object.
	 * @param obj2
	 *            another object.
	 * @return <code>true</code> if the objects are the same; <code>false</code>
	 *         otherwise.
	 */
	static public boolean isEquals(final Object obj1, final Object obj2) {
		// Exactly one null gives false, both null gives true; otherwise obj1.equals decides, so
		// argument order matters for asymmetric equals.
		if ((obj1 == null && obj2 != null) || (obj1 != null && obj2 == null)) {
			return false;
		} else if (obj1 == null && obj2 == null) {
			return true;
		} else {
			return obj1.equals(obj2);
		}
	}
}
