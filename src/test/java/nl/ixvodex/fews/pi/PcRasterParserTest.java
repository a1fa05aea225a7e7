/*
 * Writes a six-cell grid in the RD datum, with missing cells, as a PCRaster map and reads it back,
 * checking geometry, values and value resolution. The parser supplies the time, so the grid
 * written at 0 is read at one hour.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContent;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PcRasterParserTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapIsReadBackEqualWithMissingCells() throws Exception {
		final GeoDatum rd = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
		final RegularGridGeometry geometry = RegularGridGeometry.create(rd, rd.createXYZ(155_050, 463_950, 0), 100, 100, 2, 3);
		// Two NaN cells check missing values; -3 and 1e6 check that sign and magnitude survive.
		final float[] values = {1.5f, Float.NaN, -3, 0, 1e6f, Float.NaN};
		final TimeSeriesArray array = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, TimeSeriesHeader.NONE);
		array.putOriginal(0L, new Coverage(geometry, values, Float.NaN));
		final File map = tmp.newFile("grid.map");
		FileUtils.write(map, new SimpleTimeSeriesContent(new TimeSeriesArrays(array)), new PcRasterSerializer());

		final PcRasterParser parser = new PcRasterParser();
		// 3_600_000 ms is one hour, and the time read back is this value, not the 0 the grid was
		// written at.
		parser.setTime(3_600_000L);
		final SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
		// The handler gets the same datum as the written geometry, which the equality check below
		// compares against.
		handler.setDefaultGeoDatum(rd);
		FileUtils.parse(map, parser, handler);
		final TimeSeriesArray readBack = handler.getTimeSeriesArrays().get(0);
		assertEquals(3_600_000L, readBack.getTime(0));
		final Coverage coverage = readBack.getCoverage(0);
		assertEquals(geometry, coverage.getGeometry());
		// a scalar map has no known resolution
		assertTrue(Float.isNaN(coverage.getValueResolution()));
		final float[] readValues = new float[6];
		coverage.read(readValues);
		// Delta 0 with JUnit's float comparison: NaN cells must read back as NaN and the others
		// exactly.
		assertArrayEquals(values, readValues, 0);
	}
}
