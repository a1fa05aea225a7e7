/*
 * Tests the index maps that regrid values from one geometry onto another: area averaging,
 * bilinear, inverse distance, Thiessen, label matching and chainage interpolation. Each map is
 * built by its factory from a source and a target geometry and then applied to a source value
 * array by apply. The results are compared with values worked out by hand from small grids and
 * profiles.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.junit.Test;

public class BilinearIndexMapFactoryTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
	private static final float NaN = Float.NaN;

	/**
	 * Prefills the result with NaN, so target cells the map never writes read as NaN;
	 * PolygonsGeometryTest also uses this helper.
	 */
	static float[] apply(final IndexMap map, final float[] src, final int dstSize) {
		final float[] res = new float[dstSize];
		Arrays.fill(res, NaN);
		map.copy(src, res);
		return res;
	}

	/**
	 * Lists the corners as an open ring, starting south-west and running anticlockwise.
	 */
	private static GeoMultiPoint rectangle(final double minX, final double minY, final double maxX, final double maxY) {
		return GeoPointUtils.createGeoMultiPoint(RD, new double[]{minX, maxX, maxX, minX}, new double[]{minY, minY, maxY, maxY});
	}

	/**
	 * Places each profile point on the x axis at x equal to its chainage, so chainage and position
	 * agree.
	 */
	private static ProfileGeometry profile(final double... chainages) {
		final GeoPoint[] points = new GeoPoint[chainages.length];
		for (int i = 0; i < points.length; i++) points[i] = RD.createXYZ(chainages[i], 0, 0);
		return new ProfileGeometry(chainages, null, null, points, null);
	}

	@Test
	public void regriddingMapsGiveTheExpectedValues() {
		// 2 x 2 cells of 10 m, values 1 2 / 3 4, north-west corner (0, 20)
		final RegularGridGeometry grid = RegularGridGeometry.create(RD, RD.createXYZ(5, 15, 0), 10, 10, 2, 2);
		final float[] gridValues = {1, 2, 3, 4};
		final PolygonsGeometry halves = new PolygonsGeometry(new GeoMultiPoint[]{rectangle(0, 0, 10, 20), rectangle(0, 10, 20, 20)}, null);
		// The west half covers cells 1 and 3, with mean 2; the north half covers cells 1 and 2,
		// with mean 1.5.
		assertArrayEquals(new float[]{2, 1.5f}, apply(AreaIndexMapFactory.create(grid, halves, AreaIndexMapFactory.Type.AVERAGE), gridValues, 2), 1e-5f);

		final PointsGeometry points = new PointsGeometry(RD, new double[]{10, 7.5, 30}, new double[]{10, 15, 15}, 0);
		// (10, 10) is where all four centres meet, giving (1 + 2 + 3 + 4) / 4 = 2.5; (7.5, 15)
		// lies a quarter of the way from centre (5, 15) to (15, 15), giving 1 + 0.25 = 1.25; (30,
		// 15) lies outside the grid, so its NaN stays.
		assertArrayEquals(new float[]{2.5f, 1.25f, NaN}, apply(BilinearIndexMapFactory.create(grid, points), gridValues, 3), 1e-5f);

		// two sources on one line, the east one on the edge of the searcher's covering grid
		final PointsGeometry sources = new PointsGeometry(RD, new double[]{0, 10}, new double[]{0, 0}, 0);
		final float[] sourceValues = {10, 20};
		final PointsGeometry target = new PointsGeometry(RD, new double[]{2}, new double[]{0}, 0);
		final IndexMap inverseDistance = InverseDistanceIndexMapFactory.create(sources, target, 2, 0, false, 1000, RD, 2, 1, 1, 0);
		// The target at x = 2 lies 2 and 8 from the sources, so the expected value weighs each by
		// one over its squared distance: (2.5 + 0.3125) / (0.25 + 0.015625) ≈ 10.59.
		assertEquals((10 / 4f + 20 / 64f) / (1 / 4f + 1 / 64f), apply(inverseDistance, sourceValues, 1)[0], 1e-4f);
		final PolygonsGeometry square = new PolygonsGeometry(new GeoMultiPoint[]{rectangle(0, -5, 10, 5)}, null);
		// The sources split the square at x = 5 into equal halves, so the expected value is (10 +
		// 20) / 2 = 15; the tolerance leaves room for weights that are not exact.
		assertEquals(15, apply(ThiessenIndexMapFactory.create(sources, square, RD), sourceValues, 1)[0], 0.5f);

		final Geometry labelled = NonGeoReferencedGridGeometry.create(1, 3, new String[]{"a", "b", "c"});
		final Geometry relabelled = NonGeoReferencedGridGeometry.create(1, 2, new String[]{"c", "a"});
		// Targets are matched by label, so c takes 3 and a takes 1.
		assertArrayEquals(new float[]{3, 1}, apply(LabelEqualsIndexMapFactory.create(labelled, relabelled), new float[]{1, 2, 3}, 2), 0f);

		final IndexMap chainage = LinearChainageInterpolationIndexMapFactory.create(profile(0, 10, 20), profile(5, 20, 25));
		// Chainage 5 lies halfway between 0 and 10, giving 50; chainage 20 matches the last source
		// point, giving 200; chainage 25 lies past the source profile, so it stays NaN.
		assertArrayEquals(new float[]{50, 200, NaN}, apply(chainage, new float[]{0, 100, 200}, 3), 1e-5f);
	}

	@Test
	public void weightsOnAGridAcrossTheAntimeridian() {
		// 10 columns of 2 degrees from 170 to 190 east, values 0, 10, .., 90
		final RegularGridGeometry grid = RegularGridGeometry.create(GeoDatum.WGS_1984, GeoDatum.WGS_1984.createXYZ(171, 50, 0), 2, 2, 1, 10);
		final float[] values = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90};
		// -174 is 186 east, halfway between the centres 185 and 187
		final PointsGeometry points = new PointsGeometry(GeoDatum.WGS_1984, new double[]{-174, 176}, new double[]{50, 50}, 0);
		// 186 east lies between the centres of columns 7 and 8, giving (70 + 80) / 2 = 75; 176
		// east lies halfway between centres 175 and 177, giving (20 + 30) / 2 = 25.
		assertArrayEquals(new float[]{75, 25}, apply(BilinearIndexMapFactory.create(grid, points), values, 2), 1e-4f);
	}
}
