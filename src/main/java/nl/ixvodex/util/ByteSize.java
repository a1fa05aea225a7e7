/*
 * Turns a byte count into a short readable string using binary units of 1024. Both overloads test
 * the largest unit first, so the first threshold the size reaches picks the unit and the arguments
 * passed to TextUtils.format.
 */
package nl.ixvodex.util;

public final class ByteSize {
	/**
	 * Each unit is 1024 times the previous one, built by shifting 10 more bits.
	 */
	public static final long KB = 1l << 10;
	public static final long MB = 1l << 20;
	public static final long GB = 1l << 30;
	public static final long TB = 1l << 40;

	private ByteSize() {
	}

	public static String toString(final long size) {
		final char[] buffer = new char[8];

		if (size > GB * 10)
			return TextUtils.format(size / (float) GB, '.', 0, 0, buffer) + " GB";

		if (size >= GB)
			return TextUtils.format(size / (float) GB, '.', 1, 1, buffer) + " GB";

		if (size >= MB * 10)
			return TextUtils.format(size / (float) MB, '.', 0, 0, buffer) + " MB";

		if (size >= MB)
			return TextUtils.format(size / (float) MB, '.', 1, 1, buffer) + " MB";

		// Ten units or more get different format arguments than one to ten units; 1536 reaches KB
		// only, so 1.5 is formatted with " kB".
		if (size >= KB * 10)
			return TextUtils.format(size / (float) KB, '.', 0, 0, buffer) + " kB";

		if (size >= KB)
			return TextUtils.format(size / (float) KB, '.', 1, 1, buffer) + " kB";

		// Below 1024 the long value is printed as-is, so 512 becomes "512 B".
		return size + " B";
	}

	public static String toString(final float size) {
		final char[] buffer = new char[8];

		if (size >= GB * 10)
			return TextUtils.format(size / (float) GB, '.', 0, 0, buffer) + " GB";

		if (size >= GB)
			return TextUtils.format(size / (float) GB, '.', 1, 1, buffer) + " GB";

		if (size >= MB * 10)
			return TextUtils.format(size / (float) MB, '.', 0, 0, buffer) + " MB";

		if (size >= MB)
			return TextUtils.format(size / (float) MB, '.', 1, 1, buffer) + " MB";

		if (size >= KB * 10)
			return TextUtils.format(size / (float) KB, '.', 0, 0, buffer) + " kB";

		if (size >= KB)
			return TextUtils.format(size / (float) KB, '.', 1, 1, buffer) + " kB";

		// Unlike the long overload, sizes under 1 kB still go through TextUtils.format, with
		// separate arguments below 10.
		if (size >= 10)
			return TextUtils.format(size, '.', 0, 0, buffer) + " B";

		return TextUtils.format(size, '.', 0, 2, buffer) + " B";
	}
}
