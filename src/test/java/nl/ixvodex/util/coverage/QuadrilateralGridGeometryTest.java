/*
 * Tests indexOfClosestPoint on quadrilateral grids given by cell-centre coordinates, first with a
 * dry cell and then on a skewed projected grid.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertEquals;

import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.Test;

public class QuadrilateralGridGeometryTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;

	@Test
	public void dryCellsBeforeAPointDoNotShiftItsCell() {
		final QuadrilateralGridGeometry grid = new QuadrilateralGridGeometry(3, 3, RD,
				new double[]{0, Double.NaN, 20, 0, 10, 20, 0, 10, 20}, new double[]{20, Double.NaN, 20, 10, 10, 10, 0, 0, 0});
		// Cell 1 has NaN coordinates, yet (10, 10) still maps to index 4, so indices also count
		// dry cells.
		assertEquals(4, grid.indexOfClosestPoint(RD.createXYZ(10, 10, 0)));
		assertEquals(8, grid.indexOfClosestPoint(RD.createXYZ(19, 1, 0)));
	}

	@Test
	public void neighbourWalkOnAProjectedGridReachesTheClosestCell() {
		// a slightly skewed 10 x 10 grid of 100 m cells
		final double[] xs = new double[100];
		final double[] ys = new double[100];
		for (int i = 0; i < 100; i++) {
			// x grows by 100 per column and 7 per row; y falls by 100 per row and rises by 5 per
			// column.
			xs[i] = 150000 + i % 10 * 100 + i / 10 * 7;
			ys[i] = 450000 - i / 10 * 100 + i % 10 * 5;
		}
		final QuadrilateralGridGeometry grid = new QuadrilateralGridGeometry(10, 10, RD, xs, ys);
		// closest center (150242, 449410) is row 6, col 2
		assertEquals(62, grid.indexOfClosestPoint(RD.createXYZ(150245.4, 449432.9, 0)));
	}
}
