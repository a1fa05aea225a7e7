/*
 * Tests ScatteredPointSearcher, which finds the points of a PointsGeometry nearest a location or
 * within a radius. The tests cover points on the edges of its covering grid, points on either side
 * of the antimeridian, and a brute force comparison over many random queries. The first test also
 * covers GridUtils helpers on a regular grid and the GeometryUtils cell-centre output, including
 * writing centres to CSV.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScatteredPointSearcherTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
	private static final double NaN = Double.NaN;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static int[] closest(final ScatteredPointSearcher searcher, final double x, final double y, final int count) {
		final int[] indices = new int[count];
		// The infinite radius lets every point qualify, so up to count nearest points are
		// returned; n is the number found, and the array is trimmed to it.
		final int n = searcher.findClosestPoints(x, y, 0, 1, 1, 0, Double.POSITIVE_INFINITY, count, null, -1, indices, new double[count]);
		return Arrays.copyOf(indices, n);
	}

	@Test
	public void closestPointsGridHelpersAndCellCentersInCsv() throws Exception {
		final PointsGeometry points = new PointsGeometry(RD, new double[]{0, 10, 0, 10, 5, NaN}, new double[]{0, 0, 10, 10, 5, NaN}, 0);
		final ScatteredPointSearcher searcher = new ScatteredPointSearcher(points, RD);
		// (5, 5) is about 1.4 from (6, 6) and (10, 10) about 5.7; the other corners lie farther,
		// and the NaN point is not among the results.
		assertArrayEquals(new int[]{4, 3}, closest(searcher, 6, 6, 2));
		// A query that lies exactly on a point returns that point.
		assertArrayEquals(new int[]{1}, closest(searcher, 10, 0, 1));

		assertArrayEquals(new int[]{0, 11, 12, 23}, GridUtils.getLineIndices(0, 23, 10, 3));
		// 3 x 3 cells of 10 m, north-west corner (0, 30); a line through the top row
		final RegularGridGeometry grid = RegularGridGeometry.create(RD, RD.createXYZ(5, 25, 0), 10, 10, 3, 3);
		// The line from (1, 29) to (29, 29) crosses all three cells of the top row.
		final Geometry profile = GridUtils.createProfileGeometry(grid, GeoPointUtils.createGeoMultiPoint(RD, new double[]{1, 29}, new double[]{29, 29}));
		assertEquals(3, profile.size());
		assertEquals(20, profile.getChainage(2), 1e-9);
		// The square from 12 to 18 lies inside the centre cell, which has index 4.
		assertArrayEquals(new int[]{4}, GridUtils.getIndicesInsidePolygon(GeoPointUtils.createGeoMultiPoint(RD, new double[]{12, 18, 18, 12}, new double[]{12, 12, 18, 18}), grid));
		assertTrue(GridUtils.isPolygonInsideGrid(GeoPointUtils.createGeoMultiPoint(RD, new double[]{12, 18, 18, 12}, new double[]{12, 12, 18, 18}), grid));
		// The point with NaN coordinates gives no centre, which leaves 5 of the 6 points.
		assertEquals(5, GeometryUtils.getCellCenterMultiPoint(points).size());
		// A grid in RD coordinates does not wrap around the world.
		assertFalse(GeometryUtils.aroundTheWorld(grid));

		final File csv = new File(folder.getRoot(), "centers.csv");
		GeometryUtils.writeCellCentersToCsvFile(new PointsGeometry(RD, new double[]{1234.6, NaN}, new double[]{5, NaN}, 0), csv);
		// 1234.6 is written rounded as 1235, and a NaN point is written as empty fields.
		assertEquals(Arrays.asList("\"X\",\"Y\"", "1235,5", ","), Files.readAllLines(csv.toPath()));
	}

	@Test
	public void pointsOnTheOuterEdgesAndAcrossTheAntimeridianAreFound() {
		// one column of points, the south-most on the south edge of the covering grid
		final ScatteredPointSearcher column = new ScatteredPointSearcher(new PointsGeometry(RD, new double[]{0, 0, 0}, new double[]{0, 10, 20}, 0), RD);
		// (0, 0) is the nearest point to (1, 1), so the search must include this edge point.
		assertArrayEquals(new int[]{0}, closest(column, 1, 1, 1));
		// longitudes either side of 180, covered by a grid from 179.5 to 180.5 east
		final GeoDatum wgs84 = GeoDatum.WGS_1984;
		final ScatteredPointSearcher antimeridian = new ScatteredPointSearcher(new PointsGeometry(wgs84, new double[]{179.5, -179.5, 179.9}, new double[]{0, 1, 0.5}, 0), wgs84);
		// -179.5 is 180.5 east, and the query on it must return point 1 itself and not the point
		// at 179.5 on the other side of 180.
		assertArrayEquals(new int[]{1}, closest(antimeridian, -179.5, 1, 1));
	}

	@Test
	public void radiusAndNearestSearchesFindWhatABruteForceSearchFinds() {
		// 60 points give cells of about 420 m, so 800 m reaches corner cells whose centres lie
		// farther; the searcher must look into every cell with an edge within reach
		final Random random = new Random(16);
		final double[] xs = new double[60];
		final double[] ys = new double[60];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = random.nextDouble() * 3300;
			ys[i] = random.nextDouble() * 3300;
		}
		final ScatteredPointSearcher searcher = new ScatteredPointSearcher(new PointsGeometry(RD, xs, ys, 0), RD);
		final int[] indices = new int[xs.length];
		final double[] distances = new double[xs.length];
		// Each query is checked against a brute force search over all 60 points.
		for (int k = 0; k < 40000; k++) {
			final double x = random.nextDouble() * 3300;
			final double y = random.nextDouble() * 3300;
			int closest = 0;
			int within = 0;
			for (int i = 0; i < xs.length; i++) {
				final double distance = Math.hypot(xs[i] - x, ys[i] - y);
				// The strict comparison keeps the lowest index when distances are equal.
				if (distance < Math.hypot(xs[closest] - x, ys[closest] - y)) closest = i;
				if (distance <= 800) within++;
			}
			// The radius search must count exactly the points at distance 800 or less.
			assertEquals(within, searcher.findClosestPoints(x, y, 0, 1, 1, 0, 800, xs.length, null, -1, indices, distances));
			assertArrayEquals(new int[]{closest}, closest(searcher, x, y, 1));
		}
	}
}
