/*
 * Checks StatisticFunctions over segments of a float array: with and without skipping NaN, mean,
 * count, sample standard deviation and lookup by name. A second test builds one coverage per time
 * step on a four-cell grid and requires the coverage form of STANDARD_DEVIATION_SKIP_NAN to match,
 * cell by cell, the float form over that cell's values with the same segments.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.Test;

public class StatisticFunctionsTest {
	private static ArraySegmentIterator segments() {
		// elements 0..1 and 4..5
		return ArraySegmentIteratorUtils.createSegmentIterator(new int[]{0, 4}, new int[]{2, 2});
	}

	@Test
	public void statisticsOverSelectedSegments() {
		final float[] values = {2, Float.NaN, 100, 100, 4, 6};
		// The segments pick 2, NaN, 4 and 6 and skip both 100s: the maximum skipping NaN is 6, MAX
		// is NaN, the mean is (2 + 4 + 6) / 3 = 4, and the count is 3.
		assertEquals(6f, StatisticFunctions.MAX_SKIP_NAN.calc(values, segments()), 0f);
		assertEquals(Float.NaN, StatisticFunctions.MAX.calc(values, segments()), 0f);
		assertEquals(4f, StatisticFunctions.MEAN_SKIP_NAN.calc(values, segments()), 0f);
		assertEquals(3f, StatisticFunctions.COUNT_SKIP_NAN.calc(values, segments()), 0f);
		// Mean 4, squared deviations 4 + 0 + 4 = 8, divided by n - 1 = 2 gives 4, root 2; dividing
		// by n would give about 1.63.
		assertEquals(2f, StatisticFunctions.STANDARD_DEVIATION.calc(new float[]{2, 4, 6}, ArraySegmentIteratorUtils.createSingleSegmentIterator(0, 3)), 1e-6f);
		// get finds a function by its toString name and returns that same instance.
		assertSame(StatisticFunctions.SUM_SKIP_NAN, StatisticFunctions.get(StatisticFunctions.SUM_SKIP_NAN.toString()));
	}

	@Test
	public void standardDeviationSkipNaNOverCoveragesEqualsItsFloatFormCellByCell() throws Exception {
		final float NaN = Float.NaN;
		// per time step the values of 4 cells: all present, one NaN, all NaN, one value left
		final float[][] steps = {{2, 1, NaN, NaN}, {NaN, 5, NaN, 7}, {100, 100, 100, 100}, {100, 100, 100, 100}, {4, 2, NaN, NaN}, {6, 9, NaN, NaN}};
		final RegularGridGeometry grid = RegularGridGeometry.create(GeoDatum.RIJKS_DRIEHOEKSTELSEL, GeoDatum.RIJKS_DRIEHOEKSTELSEL.createXYZ(5, 5, 0), 10, 10, 1, 4);
		final Coverage[] coverages = new Coverage[steps.length];
		for (int i = 0; i < steps.length; i++) coverages[i] = new Coverage(grid, steps[i], NaN);
		final float[] actual = new float[4];
		// The coverage result is read into actual, one value per cell.
		StatisticFunctions.STANDARD_DEVIATION_SKIP_NAN.calc(coverages, segments()).read(actual);
		final float[] expected = new float[4];
		for (int cell = 0; cell < 4; cell++) {
			final float[] cellValues = new float[steps.length];
			for (int i = 0; i < steps.length; i++) cellValues[i] = steps[i][cell];
			// The same segments leave out steps 2 and 3 for every cell, so each expected value
			// comes from four of the six steps.
			expected[cell] = StatisticFunctions.STANDARD_DEVIATION_SKIP_NAN.calc(cellValues, segments());
		}
		assertArrayEquals(expected, actual, 1e-5f);
	}
}
