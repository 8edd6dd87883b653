/*
 * Holds two final values set once by the constructor or by create, compares both sides through
 * EqualsUtil.isEquals, and hashes them as left hash times 31 plus right hash.
 */
package com.norvanor.util;

/**
 * An immutable pair of two values; equal when both sides are equal.
 */
public class Pair<L, R> {

	private final L left;
	private final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public static <L, R> Pair<L, R> create(L left, R right) {
		return new Pair<L, R>(left, right);
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}

	@Override
	public boolean equals(Object other) {
		// A null argument fails instanceof and yields false, and a Pair with any type arguments is
		// still compared, since generics are erased at run time.
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair<?, ?> pair = (Pair<?, ?>) other;
		return EqualsUtil.isEquals(left, pair.left) && EqualsUtil.isEquals(right, pair.right);
	}

	@Override
	public int hashCode() {
		// A null side counts as 0, so Pair(null, null) hashes to 0, and a left hash of 2 with a
		// right hash of 5 gives 2*31+5 = 67.
		return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
