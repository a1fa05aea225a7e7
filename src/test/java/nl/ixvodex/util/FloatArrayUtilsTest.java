package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The floating point array toolkits and their range segment iterators.
 */
public class FloatArrayUtilsTest {
	@Test
	public void floatArrays() {
		final float[] sorted = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		// position 0.25 * (9 + 1) = 2.5, halfway between the 2nd and 3rd value
		assertEquals(2.5f, FloatArrayUtils.percentile(sorted, 0, 9, 25), 0f);
		// The NaN is left out of both the sum and the count: (1 + 3) / 2 = 2.
		assertEquals(2f, FloatArrayUtils.meanSkipNaN(new float[]{1, Float.NaN, 3}), 0f);
		// x 5 lies halfway between 0 and 10, so y lies halfway between 10 and 20.
		assertEquals(15f, FloatArrayUtils.getInterpolatedValueY(new float[]{0, 10}, new float[]{10, 20}, 5), 0f);
		// long ys such as times keep their precision: halfway between 2020-01-01 00:00 and 01:00
		assertEquals(1_577_838_600_000L, FloatArrayUtils.getInterpolatedValueY(new float[]{0, 10}, new long[]{1_577_836_800_000L, 1_577_840_400_000L}, 5));
		// runs of values within [2, 4): {3, 2} at 1 and {2} at 5
		final ArraySegmentIterator segments = FloatArrayUtils.createRangeSegmentIterator(
				new float[]{9, 3, 2, 4, 7, 2}, 0, 6, new FloatRange(2, 4, true, false));
		// next gives the start index of the next run and length gives that run's size.
		assertEquals(1, segments.next());
		assertEquals(2, segments.length());
		// The 4 at index 3 ends the first run because the upper bound is excluded, and the 7 is
		// above it.
		assertEquals(5, segments.next());
		// -1 once no run is left.
		assertEquals(-1, segments.next());
	}

	@Test
	public void doubleArrays() {
		final double[] sorted = {0.5, 1.5, 1.5, 4};
		assertEquals(3, DoubleArrayUtils.binarySearchClosest(sorted, 3.9));
		assertEquals(1.5, DoubleArrayUtils.median(sorted, 0, 4), 0);
		assertEquals(4, DoubleArrayUtils.percentile(sorted, 0, 4, 100), 0);
		// a range without lower bound: everything below 1.5
		final ArraySegmentIterator segments = DoubleArrayUtils.createRangeSegmentIterator(
				new double[]{1, 0, 2, -1}, 0, 4, new DoubleRange(Double.NEGATIVE_INFINITY, 1.5));
		assertEquals(0, segments.next());
		assertEquals(2, segments.length());
		assertEquals(3, segments.next());
		assertEquals(-1, segments.next());
	}

	@Test
	public void removeDropsEveryIndexInTheArray() {
		assertArrayEquals(new float[0], FloatArrayUtils.remove(new float[]{1, 2}, new int[]{1, 0}), 0f);
		// an index past the end is ignored
		assertArrayEquals(new float[]{1}, FloatArrayUtils.remove(new float[]{1, 2, 3}, new int[]{1, 2, 5}), 0f);
		// a repeated index removes its element once
		assertArrayEquals(new float[]{1, 3}, FloatArrayUtils.remove(new float[]{1, 2, 3}, new int[]{1, 1}), 0f);
	}
}
