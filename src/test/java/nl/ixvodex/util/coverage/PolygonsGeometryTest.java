/*
 * Tests the shape geometries: labelled lines, points with NaN coordinates, and polygons whose
 * areas and centroids come from their outlines. Marshalling round trips are covered, and so is a
 * polygon read back from a compressed shapefile. Expected values are worked by hand from squares,
 * triangles and an L shape, and the second test also applies a Thiessen map through
 * BilinearIndexMapFactoryTest.apply.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.geodatum.CompressedGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.io.ShapeFileReader;
import nl.ixvodex.util.io.ShapeFileType;
import nl.ixvodex.util.io.ShapeFileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolygonsGeometryTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Splits interleaved x, y pairs; with an odd count, the integer division drops the last value.
	 */
	private static GeoMultiPoint multiPoint(final double... xys) {
		final double[] xs = new double[xys.length / 2];
		final double[] ys = new double[xys.length / 2];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xys[2 * i];
			ys[i] = xys[2 * i + 1];
		}
		return GeoPointUtils.createGeoMultiPoint(RD, xs, ys);
	}

	@Test
	public void shapesGiveCentroidsLabelsAndAreas() throws Exception {
		final GeoMultiPoint line = multiPoint(0, 0, 10, 0);
		final LineGeometry lineGeometry = new LineGeometry(line, RD.createXYZ(5, 0, 0), "weir");
		assertEquals(0, lineGeometry.indexOfLabel("weir"));
		final LinesGeometry lines = new LinesGeometry(new GeoMultiPoint[]{line, multiPoint(0, 5, 0, 15)},
				new GeoPoint[]{RD.createXYZ(5, 0, 0), RD.createXYZ(0, 10, 0)}, new String[]{"a", "b"});
		assertEquals(1, lines.indexOfLabel("b"));

		final PointsGeometry points = new PointsGeometry(RD, new double[]{0, 100, Double.NaN}, new double[]{0, 100, 0}, new double[]{1, 2, 3});
		// (100, 100) lies about 22 from the query and (0, 0) about 120, and the point with NaN x
		// is not the answer.
		assertEquals(1, points.indexOfClosestPoint(RD.createXYZ(90, 80, 0)));

		// an open square ring is stored closed; its centroid and area come from the outline
		final PolygonGeometry square = new PolygonGeometry(multiPoint(0, 0, 10, 0, 10, 10, 0, 10));
		// The four open corners plus the repeated first point give 5.
		assertEquals(5, square.getPolygon(0, null).size());
		assertEquals(100, square.getArea(0), 1e-9);
		assertEquals(5, square.getX(0), 1e-9);
		final PolygonsGeometry polygons = new PolygonsGeometry(new GeoMultiPoint[]{multiPoint(0, 0, 10, 0, 10, 10, 0, 10), multiPoint(0, 0, 30, 0, 0, 30)}, null);
		// The triangle's area is 30 x 30 / 2 = 450, and its centroid is the mean of its corners,
		// (10, 10).
		assertEquals(450, polygons.getArea(1), 1e-9);
		assertEquals(10, polygons.getX(1), 1e-9);
		assertEquals(10, polygons.getY(1), 1e-9);
		// (4, 4) lies in both shapes but is nearest the square's centroid (5, 5).
		assertEquals(0, polygons.indexOfClosestPoint(RD.createXYZ(4, 4, 0)));

		// a single polygon is written in, and read back as, the polygons format
		final Geometry read = RectangularGridGeometryTest.roundTrip(square);
		assertEquals(GeometryType.POLYGONS, read.getType());
		assertEquals(100, read.getArea(0), 1e-9);
		assertEquals(5, read.getY(0), 1e-9);
		assertEquals(polygons.getArea(1), RectangularGridGeometryTest.roundTrip(polygons).getArea(1), 0);
		// a two-part polygon with a height per point keeps its parts and heights
		final GeoMultiPoint twoParts = new LargeGeoMultiPoint(RD, new double[]{0, 10, 0, 0, 20, 30, 20, 20}, new double[]{0, 0, 10, 0, 20, 20, 30, 20},
				new double[]{1, 2, 3, 1, 4, 5, 6, 4}, new int[]{0, 4});
		// The part starts {0, 4} make two closed triangles of four points each, with heights 1, 2,
		// 3, 1 and 4, 5, 6, 4; point 5, at (30, 20), has height 5.
		final GeoMultiPoint readParts = RectangularGridGeometryTest.roundTrip(new PolygonsGeometry(new GeoMultiPoint[]{twoParts}, null)).getPolygon(0, null);
		assertEquals(2, readParts.getPartCount());
		assertEquals(5, readParts.getHeight(5), 0);
	}

	@Test
	public void polygonFromACompressedShapeFileGetsItsAreaAndThiessenWeights() throws Exception {
		// an L of 300 m2: 20 x 10 along the bottom and 10 x 10 on top of its west half
		final GeoMultiPoint l = multiPoint(0, 0, 0, 20, 10, 20, 10, 10, 20, 10, 20, 0, 0, 0);
		final File shp = folder.newFile("l.shp");
		try (ShapeFileWriter writer = new ShapeFileWriter(shp, ShapeFileType.POLYGON, false, true, ByteArrayUtils.EMPTY_ARRAY)) {
			// The multi-point set is compressed before it is written.
			writer.write(new GeoMultiPoints(RD, new GeoMultiPoint[]{l}).compress(0.01));
		}
		final GeoMultiPoint shape;
		try (ShapeFileReader reader = new ShapeFileReader(shp, RD, false)) {
			shape = reader.readAll().get(0);
		}
		// The reader returns the compressed form, so the areas below are computed from a
		// CompressedGeoMultiPoint.
		assertTrue(shape instanceof CompressedGeoMultiPoint);
		final PolygonsGeometry polygons = new PolygonsGeometry(new GeoMultiPoint[]{shape}, null);
		assertEquals(300, polygons.getArea(0), 1e-6);
		// PolygonGeometry must give the same area for the same shape.
		assertEquals(300, new PolygonGeometry(shape).getArea(0), 1e-6);
		// west of x = 10 lies 200 m2, nearest to the source of 30; east of it 100 m2, nearest to
		// the source of 0; the weights come from about 1000 samples, so 20 is met within 1
		final PointsGeometry sources = new PointsGeometry(RD, new double[]{5, 15}, new double[]{5, 5}, 0);
		// Value 30 belongs to the west source at (5, 5), and 0 to the east source at (15, 5).
		final float[] value = BilinearIndexMapFactoryTest.apply(ThiessenIndexMapFactory.create(sources, polygons, RD), new float[]{30, 0}, 1);
		// The expected mean is (200 x 30 + 100 x 0) / 300 = 20.
		assertEquals(20, value[0], 1f);
	}
}
