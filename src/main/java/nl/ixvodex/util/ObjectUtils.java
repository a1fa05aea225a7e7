package nl.ixvodex.util;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equality: two nulls are equal, null never equals a non-null object.
	 */
	public static boolean equals(final Object a, final Object b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return a.equals(b);
	}
}
