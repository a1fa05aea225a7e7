/*
 * Round-trips an ESRI ASCII grid through the parser, the serializer and the split utility,
 * checking geometry, missing values and how rows are divided over part files; a second test does
 * the same for a time whose grid is missing. Each read goes through FileUtils.parse into a fresh
 * handler, and the parser's setTime gives the time of the grid.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContent;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EsriAsciiGridParserTest {
	private static final long T0 = 1_577_836_800_000L; // 2020-01-01 00:00 GMT

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parses one file and returns every series the handler collected; the tests take series 0.
	 */
	private static TimeSeriesArrays parse(final File file, final EsriAsciiGridParser parser) throws Exception {
		final SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
		FileUtils.parse(file, parser, handler);
		return handler.getTimeSeriesArrays();
	}

	@Test
	public void parseWriteReadGeometryAndSplit() throws Exception {
		final String text = "ncols 2\nnrows 4\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value -9999\n1 2.5\n-9999 4\n5 6\n7 8\n";
		final File asc = tmp.newFile("g.asc");
		Files.write(asc.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		final File withFooter = tmp.newFile("footer.asc");
		// The same grid with an extra trailing line, which the parser is told to accept through
		// setFooterLineAllowed(true).
		Files.write(withFooter.toPath(), (text + "footer\n").getBytes(StandardCharsets.US_ASCII));
		final EsriAsciiGridParser parser = new EsriAsciiGridParser();
		parser.setTime(T0);
		parser.setFooterLineAllowed(true);
		final TimeSeriesArray array = parse(withFooter, parser).get(0);
		assertEquals(T0, array.getTime(0));
		final Coverage coverage = array.getCoverage(0);
		final Geometry geometry = coverage.getGeometry();
		assertEquals(4, geometry.getRows());
		// Cell centres: x = 0 + 10 / 2 = 5, and four rows of 10 above a lower-left y of 0 put the
		// top edge at 40, so the top row's y is 40 - 5 = 35.
		assertEquals(5, geometry.getX(0), 0);
		assertEquals(35, geometry.getY(0), 0);
		assertEquals(0.1f, coverage.getValueResolution(), 1e-7f);
		final float[] values = new float[8];
		coverage.read(values);
		// The -9999 NODATA cell comes back as NaN, and the other cells keep their text values
		// exactly.
		assertArrayEquals(new float[]{1, 2.5f, Float.NaN, 4, 5, 6, 7, 8}, values, 0);
		assertEquals(geometry, EsriAsciiGridUtils.readGeometry(asc, GeoDatum.WGS_1984));

		// written with corner coordinates and read back equal
		final SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(parse(asc, parser));
		// Sets -999 as the missing value of the content written; the NaN cell must still read back
		// as NaN.
		content.setDefaultMissingValue(-999);
		final EsriAsciiGridSerializer serializer = new EsriAsciiGridSerializer();
		// The file is written with corner coordinates instead of cell centres, and the geometry
		// read back must still equal the original.
		serializer.setFirstCellCoordinateType(EsriAsciiGridUtils.FirstCellCoordinate.CORNER);
		final File written = tmp.newFile("w.asc");
		FileUtils.write(written, content, serializer);
		final Coverage readBack = parse(written, parser).get(0).getCoverage(0);
		assertEquals(geometry, readBack.getGeometry());
		final float[] readBackValues = new float[8];
		readBack.read(readBackValues);
		assertArrayEquals(values, readBackValues, 0);

		// lines of 5 to 9 estimated bytes: parts of 2 rows, the next repeating the last row
		final File[] parts = EsriAsciiGridUtils.split(asc, tmp.newFolder("parts"), GeoDatum.WGS_1984, 1, 16);
		// Four rows in parts of two that overlap by one row give rows 0-1, 1-2 and 2-3.
		assertEquals(3, parts.length);
		assertEquals("g_1.asc", parts[1].getName());
		final Geometry part = EsriAsciiGridUtils.readGeometry(parts[1], GeoDatum.WGS_1984);
		assertEquals(2, part.getRows());
		// getY takes a cell index: with two columns, index 2 is the first cell of row 1, so the
		// middle part starts at the second row, y = 25.
		assertEquals(geometry.getY(2), part.getY(0), 0);
		final float[] partValues = new float[4];
		parse(parts[1], parser).get(0).getCoverage(0).read(partValues);
		// Rows 1 and 2 of the original, "-9999 4" and "5 6".
		assertArrayEquals(new float[]{Float.NaN, 4, 5, 6}, partValues, 0);
	}

	@Test
	public void missingGridIsReadBackAsMissingAndSplitsIntoNoParts() throws Exception {
		final TimeSeriesArray array = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, TimeSeriesHeader.NONE);
		// A null coverage at T0: a time whose grid is missing.
		array.putOriginal(T0, (Coverage) null);
		final File asc = tmp.newFile("missing.asc");
		FileUtils.write(asc, new SimpleTimeSeriesContent(new TimeSeriesArrays(array)), new EsriAsciiGridSerializer());

		final EsriAsciiGridParser parser = new EsriAsciiGridParser();
		parser.setTime(T0);
		final TimeSeriesArray readBack = parse(asc, parser).get(0);
		assertEquals(1, readBack.size());
		assertNull(readBack.getCoverage(0));
		final File parts = tmp.newFolder("parts");
		// A missing grid gives no part files, and nothing is left in the folder.
		assertEquals(0, EsriAsciiGridUtils.split(asc, parts, GeoDatum.WGS_1984, 1, 16).length);
		assertEquals(0, parts.list().length);
	}
}
