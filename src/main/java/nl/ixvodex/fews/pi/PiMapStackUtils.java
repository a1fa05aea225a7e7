package nl.ixvodex.fews.pi;

/**
 * Names of the grid files of a map stack. All members are static, so the constructor is private.
 */
public final class PiMapStackUtils {
	private PiMapStackUtils() {}

	/**
	 * Fills the '?' wildcards of the pattern, taken together from right to left, with the digits
	 * of index + 1, so the first grid gets number 1 as in PCRaster map stacks: "L1????.???" with
	 * index 0 gives "L10000.001" and with index 1233 "L10001.234". A pattern without wildcards
	 * is returned as it is when it names the only file.
	 *
	 * @param index position of the grid among the count grids of the map stack, from 0
	 * @throws IllegalArgumentException when the wildcards can not number count grids
	 */
	public static String replacePattern(final String fileNamePattern, final int index, final int count) {
		if (fileNamePattern == null) throw new IllegalArgumentException("fileNamePattern == null");
		if (index < 0 || index >= count) throw new IllegalArgumentException("index " + index + " outside 0.." + (count - 1));
		int wildcards = 0;
		for (int i = 0; i < fileNamePattern.length(); i++) {
			if (fileNamePattern.charAt(i) == '?') wildcards++;
		}
		// k wildcards number grids 1 to 10^k - 1, so "L1????.???" with 7 wildcards takes at most
		// 9999999 grids. From 19 wildcards the check is skipped, because any int count fits. A
		// pattern without wildcards passes only for a single grid.
		if (wildcards < 19 && count > Math.pow(10, wildcards) - 1 && !(wildcards == 0 && count == 1))
			throw new IllegalArgumentException("The " + wildcards + " wildcards of " + fileNamePattern + " can not number " + count + " grid files");

		final char[] chars = fileNamePattern.toCharArray();
		long number = index + 1L;
		// Going right to left makes the last wildcard the units digit. Wildcards left over after
		// the number runs out become leading zeros.
		for (int i = chars.length - 1; i >= 0; i--) {
			if (chars[i] != '?') continue;
			chars[i] = (char) ('0' + number % 10);
			number /= 10;
		}
		return new String(chars);
	}
}
