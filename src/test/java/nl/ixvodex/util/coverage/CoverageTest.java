/*
 * Tests Coverage, which pairs a geometry with one float per cell. The tests cover statistics
 * across several coverages, arithmetic that builds a new coverage or changes one in place,
 * marshalling where a later record shares the geometry of an earlier one, and coverages on grids
 * with masked cells. The values helper reads a coverage into an array sized by its geometry, and
 * ObsoleteCoverageFormatsTest reuses it.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import nl.ixvodex.util.ArraySegmentIteratorUtils;
import nl.ixvodex.util.StatisticFunctions;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.Test;

public class CoverageTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
	private static final float NaN = Float.NaN;
	/**
	 * One row of three 10 m cells, with the first centre at (5, 5).
	 */
	private static final Geometry ROW = RegularGridGeometry.create(RD, RD.createXYZ(5, 5, 0), 10, 10, 1, 3);

	static float[] values(final Coverage coverage) throws Exception {
		final float[] res = new float[coverage.getGeometry().size()];
		coverage.read(res);
		return res;
	}

	private static Coverage calc(final nl.ixvodex.util.StatisticFunction function, final Coverage... coverages) {
		// A single segment from 0 to the coverage count makes the function combine every given
		// coverage.
		return function.calc(coverages, ArraySegmentIteratorUtils.createSingleSegmentIterator(0, coverages.length));
	}

	@Test
	public void arithmeticAndStatisticsCellByCell() throws Exception {
		final Coverage a = new Coverage(ROW, new float[]{1, NaN, 3}, NaN);
		final Coverage b = new Coverage(ROW, new float[]{2, 2, 2}, 0.5f);
		// Once a's NaN is skipped, cell 1 holds only b's 2, so its mean is 2 and its count is 1.
		assertArrayEquals(new float[]{1.5f, 2, 2.5f}, values(calc(StatisticFunctions.MEAN_SKIP_NAN, a, b)), 1e-6f);
		// Without skipping, a's NaN makes cell 1 NaN.
		assertArrayEquals(new float[]{2, NaN, 3}, values(calc(StatisticFunctions.MAX, a, b)), 0f);
		assertArrayEquals(new float[]{2, 1, 2}, values(calc(StatisticFunctions.COUNT_SKIP_NAN, a, b)), 0f);
		// For 1 and 2 the mean is 1.5 and the squared deviations sum to 0.5; dividing by n - 1 = 1
		// gives sqrt(0.5).
		assertArrayEquals(new float[]{(float) Math.sqrt(0.5), NaN, (float) Math.sqrt(0.5)}, values(calc(StatisticFunctions.STANDARD_DEVIATION, a, b)), 1e-6f);

		// a times 2 gives {2, NaN, 6}; adding b times 0.5 then adds 1 to each cell, and NaN stays
		// NaN.
		final Coverage sum = a.create(TwoArgFloatMathFunctions.MULTIPLY, a, 2);
		sum.increment(TwoArgFloatMathFunctions.MULTIPLY, b, 0.5f);
		assertArrayEquals(new float[]{3, NaN, 7}, values(sum), 1e-6f);
		// a is unchanged, so create builds a new coverage instead of editing a.
		assertArrayEquals(new float[]{1, NaN, 3}, values(a), 0f);

		// the second record refers to the geometry of the first
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		sum.marshall(out, null, true);
		b.marshall(out, sum, true);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		final Coverage readSum = Coverage.unmarshal(in, null, null, null, null);
		// Passing readSum as the previous coverage lets the second record resolve its geometry
		// reference to the same instance.
		final Coverage readB = Coverage.unmarshal(in, null, null, readSum, null);
		assertEquals(ROW, readSum.getGeometry());
		assertSame(readSum.getGeometry(), readB.getGeometry());
		assertArrayEquals(values(sum), values(readSum), 0f);
		assertArrayEquals(new float[]{2, 2, 2}, values(readB), 0f);
	}

	@Test
	public void valuesOfTheValidCellsAreSpreadOverAMaskedGeometry() throws Exception {
		final QuadrilateralGridGeometry grid = new QuadrilateralGridGeometry(2, 2, RD, new double[]{0, NaN, 0, 10}, new double[]{10, NaN, 0, 0});
		// Three values fill the three cells that have coordinates, and the cell with NaN
		// coordinates reads as NaN.
		assertArrayEquals(new float[]{1, NaN, 3, 4}, values(new Coverage(grid, new float[]{1, 3, 4}, NaN)), 0f);
		// Too few values raise GeometryMismatchException, which carries the grid they were checked
		// against.
		assertSame(grid, assertThrows(GeometryMismatchException.class, () -> new Coverage(grid, new float[]{1, 3}, NaN)).getGeometry());
	}

	@Test
	public void createOnACompressedGridGivesTheFunctionCellByCell() throws Exception {
		final Geometry grid = RegularGridGeometry.create(RD, RD.createXYZ(5, 5, 0), 10, 10, 2, 4);
		final Coverage a = new Coverage(grid, new float[]{3, NaN, -1.5f, 6, 1.5f, NaN, 11.5f, 4}, 0.5f);
		assertArrayEquals(new float[]{3, NaN, -1.5f, 6, 1.5f, NaN, 11.5f, 4}, values(a), 0f);
		// Adding 1.5 shifts every value, so 3 becomes 4.5 and -1.5 becomes 0, while the NaN cells
		// stay NaN.
		assertArrayEquals(new float[]{4.5f, NaN, 0, 7.5f, 3, NaN, 13, 5.5f}, values(a.create(TwoArgFloatMathFunctions.ADD, a, 1.5f)), 0f);
	}
}
