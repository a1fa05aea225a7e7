package nl.ixvodex.util;

public final class SortUtils {
	private SortUtils() {
	}

	/**
	 * Sorts keys[pos, pos + length) ascending and moves values[pos, pos + length) along with them.
	 * The sort is stable; keys compare as in Double.compare, so NaN comes last.
	 */
	public static void sort(final double[] keys, final int[] values, final int pos, final int length) {
		DoubleArrayUtils.checkArg("keys", keys, pos, length);
		IntArrayUtils.checkArg("values", values, pos, length);
		// Zero or one element is already sorted; the argument checks above still run first.
		if (length < 2) return;
		final double[] keyBuffer = new double[length];
		final int[] valueBuffer = new int[length];
		// Bottom-up merge sort: run width 1, 2, 4 … doubling until one run covers length. It uses
		// two length-sized buffers.
		for (int width = 1; width < length; width <<= 1) {
			// merges runs of width from keys into the buffers, then copies them back
			for (int start = 0; start < length; start += width << 1) {
				final int mid = Math.min(start + width, length);
				final int end = Math.min(start + (width << 1), length);
				int i = start;
				int j = mid;
				for (int k = start; k < end; k++) {
					// Taking the left run on ties keeps the sort stable. Double.compare also puts
					// -0.0 before 0.0.
					if (j >= end || i < mid && Double.compare(keys[pos + i], keys[pos + j]) <= 0) {
						keyBuffer[k] = keys[pos + i];
						valueBuffer[k] = values[pos + i++];
					} else {
						keyBuffer[k] = keys[pos + j];
						valueBuffer[k] = values[pos + j++];
					}
				}
			}
			// The merged runs are copied back each pass so the next pass reads them from keys.
			System.arraycopy(keyBuffer, 0, keys, pos, length);
			System.arraycopy(valueBuffer, 0, values, pos, length);
		}
	}
}
