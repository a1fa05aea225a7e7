package nl.ixvodex.util;

/**
 * Conversions between arrays of different primitive types.
 */
public final class ArrayConversionUtils {

	private ArrayConversionUtils() {
	}

	/**
	 * Narrows every element with a (byte) cast; meant for ints that hold byte values.
	 */
	public static byte[] toByteArray(final int[] array) {
		final byte[] res = new byte[array.length];
		// Only the low 8 bits are kept: 255 becomes -1 and 256 becomes 0.
		for (int i = 0; i < array.length; i++) res[i] = (byte) array[i];
		return res;
	}
}
