/*
 * Round-trips a small grid coverage through three raster file formats. Each is written with
 * CoverageUtils.write and its serializer, then read back with the matching parser, and the
 * geometry and every value must come back exactly. The names, serializers and parsers arrays are
 * paired by index.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import nl.ixvodex.fews.pi.EsriAsciiGridParser;
import nl.ixvodex.fews.pi.EsriAsciiGridSerializer;
import nl.ixvodex.fews.pi.PcRasterParser;
import nl.ixvodex.fews.pi.PcRasterSerializer;
import nl.ixvodex.fews.pi.PiBilParser;
import nl.ixvodex.fews.pi.PiBilSerializer;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoverageUtilsTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gridIsReadBackEqualFromEachFormat() throws Exception {
		final GeoDatum rd = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
		// The last two arguments give 2 by 3 = 6 cells, matching the six values below and the
		// six-element read buffer.
		final RegularGridGeometry geometry = RegularGridGeometry.create(rd, rd.createXYZ(150_500, 450_500, 0), 1000, 1000, 2, 3);
		// The NaN checks that a missing cell is written with the -9999 no-data value and read back
		// as NaN.
		final float[] values = {1.25f, Float.NaN, -7, 0, 3.5f, 100};
		final Coverage coverage = new Coverage(geometry, values, 0.01f);
		final String[] names = {"grid.asc", "grid.map", "grid.bil"};
		final Serializer<?>[] serializers = {new EsriAsciiGridSerializer(), new PcRasterSerializer(), new PiBilSerializer()};
		final Parser<?>[] parsers = {new EsriAsciiGridParser(), new PcRasterParser(), new PiBilParser()};
		for (int i = 0; i < names.length; i++) {
			final File file = new File(tmp.getRoot(), names[i]);
			// The casts are unchecked because the arrays hold wildcard types; each format's
			// serializer and parser share index i.
			@SuppressWarnings("unchecked") final Serializer<TimeSeriesContent> serializer = (Serializer<TimeSeriesContent>) serializers[i];
			CoverageUtils.write(file, coverage, serializer, -9999);
			@SuppressWarnings("unchecked") final Parser<TimeSeriesContentHandler> parser = (Parser<TimeSeriesContentHandler>) parsers[i];
			final Coverage readBack = CoverageUtils.read(file, parser, rd);
			assertEquals(names[i], geometry, readBack.getGeometry());
			final float[] readValues = new float[6];
			readBack.read(readValues);
			// A delta of 0 demands exact values, and JUnit's float comparison counts NaN as equal
			// to NaN.
			assertArrayEquals(names[i], values, readValues, 0);
		}
	}
}
