package nl.ixvodex.util;

import java.util.Objects;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equality: two nulls are equal, null never equals a non-null object.
	 */
	public static boolean equals(final Object a, final Object b) {
		return Objects.equals(a, b);
	}
}
