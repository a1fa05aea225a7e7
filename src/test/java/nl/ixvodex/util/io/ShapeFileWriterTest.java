/*
 * Writes point, polyline and polygon shape files in the RD datum and reads them back with
 * ShapeFileReader, and the attribute table with DBaseFileReader. The tests then check that the
 * type, the bounding box, the shapes and the values survive the round trip. The private helpers
 * build fixed shapes for each type and compare two collections point by point. Each test writes
 * into the fresh folder of the TemporaryFolder rule, so file names only need to differ within one
 * test.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.geodatum.EmptyGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoSinglePoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShapeFileWriterTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Splits interleaved x,y pairs into two arrays, with no z (NaN). partOffsets holds the first
	 * point index of each part, so {0, 2} over five points gives parts of 2 and 3 points. An odd
	 * trailing value is dropped by the halving.
	 */
	private static GeoMultiPoint shape(final int[] partOffsets, final double... xys) {
		final double[] xs = new double[xys.length / 2];
		final double[] ys = new double[xys.length / 2];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xys[2 * i];
			ys[i] = xys[2 * i + 1];
		}
		return new LargeGeoMultiPoint(RD, xs, ys, Double.NaN, partOffsets);
	}

	/**
	 * POINT gives two single points and POLYLINE gives a two-part line plus a two-point line.
	 * Every other type gets one ring whose first and last point are equal, which is how the
	 * polygon case is built.
	 */
	private static GeoMultiPoints shapes(final ShapeFileType type) {
		if (type == ShapeFileType.POINT)
			return new GeoMultiPoints(RD, new GeoMultiPoint[]{new GeoSinglePoint(RD, 155000, 463000), new GeoSinglePoint(RD, 121000, 487000)});
		if (type == ShapeFileType.POLYLINE)
			return new GeoMultiPoints(RD, new GeoMultiPoint[]{
					shape(new int[]{0, 2}, 155000, 463000, 156000, 464000, 150000, 460000, 151000, 461500, 152000, 461000),
					shape(new int[]{0}, 121000, 487000, 122000, 488000)});
		return new GeoMultiPoints(RD, new GeoMultiPoint[]{
				shape(new int[]{0}, 155000, 463000, 155000, 464000, 156000, 464000, 156000, 463000, 155000, 463000)});
	}

	/**
	 * Checks counts, part counts and every coordinate within delta. The expected shape is read
	 * with getX/getY and the read-back shape with the bulk readXYs. readXYs needs a scratch buffer
	 * of at least getMinByteBufferSize bytes.
	 */
	private static void assertSame(final GeoMultiPoints expected, final GeoMultiPoints actual, final double delta) {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			final GeoMultiPoint e = expected.get(i);
			final GeoMultiPoint a = actual.get(i);
			assertEquals(e.size(), a.size());
			assertEquals(e.getPartCount(), a.getPartCount());
			// compressed shapes only give their points in bulk
			final double[] xs = new double[a.size()];
			final double[] ys = new double[a.size()];
			a.readXYs(xs, ys, new byte[a.getMinByteBufferSize()]);
			for (int j = 0; j < e.size(); j++) {
				assertEquals(e.getX(j), xs[j], delta);
				assertEquals(e.getY(j), ys[j], delta);
			}
		}
	}

	@Test
	public void pointsLinesAndPolygonsWithIndexAndLatLongFileReadBackEqual() throws Exception {
		// The fixed time is passed to write, and the written file must carry it as its
		// last-modified time.
		final long timeStamp = 1500000000000L;
		for (final ShapeFileType type : new ShapeFileType[]{ShapeFileType.POINT, ShapeFileType.POLYLINE, ShapeFileType.POLYGON}) {
			final GeoMultiPoints shapes = shapes(type);
			final File shp = new File(folder.getRoot(), type.name() + ".shp");
			ShapeFileWriter.write(shp, type, shapes, timeStamp, true);
			assertEquals(timeStamp, shp.lastModified());
			// The index file is a 100-byte header plus 8 bytes per record: 116 bytes for the two
			// points or two lines, 108 for the single polygon.
			assertEquals(100 + 8 * shapes.size(), FileUtils.getFileWithOtherExtension(shp, "shx").length());
			try (ShapeFileReader reader = new ShapeFileReader(shp, RD, false)) {
				assertEquals(type, reader.getType());
				assertEquals(shapes.getMinX(), reader.getMinX(), 0);
				assertEquals(shapes.getMaxY(), reader.getMaxY(), 0);
				assertSame(shapes, reader.readAll(), 0);
			}
			// Writing with the last argument true also leaves a .sll file holding the shapes
			// converted to WGS 1984, with the name of the source datum in its extra header bytes.
			// The converted points are compared within 1e-5, as they come from floating point
			// conversion.
			final File sll = FileUtils.getFileWithOtherExtension(shp, "sll");
			try (ShapeFileReader reader = new ShapeFileReader(sll, GeoDatum.WGS_1984, true)) {
				assertEquals("Rijks Driehoekstelsel", new String(reader.getAdditionalHeaderBytes(), StandardCharsets.UTF_8));
				assertSame(shapes.convert(GeoDatum.WGS_1984), reader.readAll(), 1e-5);
			}
		}
	}

	@Test
	public void shapeFileWithValueColumnGivesItsAttributesBack() throws Exception {
		final GeoMultiPoints shapes = new GeoMultiPoints(RD, new GeoMultiPoint[]{
				new GeoSinglePoint(RD, 155000, 463000), EmptyGeoMultiPoint.getInstance(RD), new GeoSinglePoint(RD, 121000, 487000)});
		final File shp = new File(folder.getRoot(), "values.shp");
		// Three shapes carry three values, and the middle shape is empty, so its value 7 is the
		// one that should not come back.
		ShapeFileUtils.writeShapeFile(shp, ShapeFileType.POINT, shapes, new float[]{1.5f, 7f, -20.25f}, true);
		final Map<String, String[]> texts = new HashMap<>();
		final Map<String, double[]> numbers = new HashMap<>();
		try (DBaseFileReader dbf = new DBaseFileReader(FileUtils.getFileWithOtherExtension(shp, "dbf"), DBaseUtils.DEFAULT_CHARSET, TimeZoneUtils.GMT)) {
			ShapeFileUtils.readAttributes(Collections.singleton("VALUE"), new LinkedHashSet<>(Arrays.asList("VALUE", "ABSENT")),
					dbf, 2, texts, numbers, null);
		}
		// Only two records exist: the empty shape and its value were left out, and the values read
		// back as text with two decimals.
		assertArrayEquals(new String[]{"1.50", "-20.25"}, texts.get("VALUE"));
		assertArrayEquals(new double[]{1.5, -20.25}, numbers.get("VALUE"), 0);
		// A requested column that the table lacks leaves no entry in the map.
		assertFalse(numbers.containsKey("ABSENT"));
		try (ShapeFileReader reader = new ShapeFileReader(shp, RD, false)) {
			// writeShapeFile dropped the empty shape from the .shp as well, so the expected side
			// is compared without it.
			assertSame(shapes.removeEmpty(), reader.readAll(), 0);
		}
	}

	@Test
	public void anEmptyShapeLeavesTheHeaderBoundingBoxIntact() throws Exception {
		final GeoMultiPoints shapes = new GeoMultiPoints(RD, new GeoMultiPoint[]{
				new GeoSinglePoint(RD, 155000, 463000), EmptyGeoMultiPoint.getInstance(RD), new GeoSinglePoint(RD, 121000, 487000)});
		final File shp = new File(folder.getRoot(), "holes.shp");
		// ShapeFileWriter.write, unlike writeShapeFile above, keeps the empty shape as record 1.
		ShapeFileWriter.write(shp, ShapeFileType.POINT, shapes);
		try (ShapeFileReader reader = new ShapeFileReader(shp, RD, false)) {
			// The bounding box comes from the two real points only: min x 121000 and max y 487000.
			// The empty shape adds nothing to it.
			assertEquals(121000, reader.getMinX(), 0);
			assertEquals(487000, reader.getMaxY(), 0);
			assertTrue(reader.readAll().get(1).isEmpty());
		}
	}
}
