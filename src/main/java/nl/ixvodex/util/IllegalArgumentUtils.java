package nl.ixvodex.util;

/**
 * Argument checks that throw an IllegalArgumentException naming the argument.
 */
public final class IllegalArgumentUtils {
	private IllegalArgumentUtils() {
	}

	/**
	 * @throws IllegalArgumentException "name == null" when value is null
	 */
	public static void notNull(final String name, final Object value) {
		// The message uses name as given, so pass the parameter's own name.
		if (value == null) throw new IllegalArgumentException(name + " == null");
	}

	/**
	 * @throws IllegalArgumentException "name < 0" when value is negative
	 */
	public static void notNegative(final String name, final int value) {
		// Zero passes.
		if (value < 0) throw new IllegalArgumentException(name + " < 0");
	}
}
