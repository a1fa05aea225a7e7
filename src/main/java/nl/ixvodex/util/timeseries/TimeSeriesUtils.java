package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.ArraySegmentIteratorUtils;
import nl.ixvodex.util.StatisticFunction;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.coverage.Coverage;

/**
 * Static helpers that copy and combine values of time series arrays.
 */
public final class TimeSeriesUtils {
	private TimeSeriesUtils() {
	}

	/**
	 * Copies value and flag from src to dst.
	 */
	public static void copy(final TimeSeriesArray src, final int srcIndex, final TimeSeriesArray dst, final int dstIndex) {
		dst.copyFrom(src, srcIndex, dstIndex);
	}

	/**
	 * Copies value * multiplier + increment and the flag; a missing value stays missing. A
	 * coverage is copied cell by cell into a new coverage.
	 */
	public static void copy(final TimeSeriesArray src, final int srcIndex, final TimeSeriesArray dst, final int dstIndex, final float multiplier, final float increment) {
		dst.copyFrom(src, srcIndex, dstIndex);
		if (dst.scalar) {
			// NaN stays NaN, so a missing value stays missing; the flag is copied unchanged.
			dst.floatValues[dstIndex] = dst.floatValues[dstIndex] * multiplier + increment;
			return;
		}
		final Coverage coverage = dst.coverageValues[dstIndex];
		// A missing coverage stays null.
		if (coverage == null) return;
		final Coverage res = coverage.create(TwoArgFloatMathFunctions.MULTIPLY, coverage, multiplier);
		// Adding 0 is skipped, so the coverage is only multiplied.
		if (increment != 0f) res.put(TwoArgFloatMathFunctions.ADD, res, increment);
		dst.coverageValues[dstIndex] = res;
	}

	/**
	 * Applies statisticFunction to the length values from srcIndex; unreliable values are passed
	 * as NaN, so the function decides whether they are skipped.
	 */
	public static float getScalarStatistic(final TimeSeriesArray array, final int srcIndex, final int length, final StatisticFunction statisticFunction) {
		final float[] values = new float[length];
		for (int i = 0; i < length; i++) {
			// Each index is range-checked, and getValue throws for a coverage series; length 0
			// gives an empty array.
			values[i] = array.isValueUnreliable(srcIndex + i) ? Float.NaN : array.getValue(srcIndex + i);
		}
		return statisticFunction.calc(values, ArraySegmentIteratorUtils.createSingleSegmentIterator(0, length));
	}
}
