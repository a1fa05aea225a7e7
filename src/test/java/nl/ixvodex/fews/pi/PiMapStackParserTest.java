/*
 * Writes coverage series as a PI map stack XML with grid files of each kind, then parses them back
 * and compares times, geometry and every cell. The static helpers build headers and series on one
 * shared four-cell geometry, and PiMapStackSerializerTest uses them too. Each series holds one
 * grid per hourly time index, so the hourly step in its header matches its times.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContent;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PiMapStackParserTest {
	static final long T0 = 1_577_836_800_000L; // 2020-01-01 00:00 GMT
	static final long HOUR = 3_600_000L;
	static final TimeStep HOURLY = SimpleEquidistantTimeStep.getInstance("ETS_1");
	/**
	 * Four cells, matching the four values each grid from series holds.
	 */
	static final RegularGridGeometry GEOMETRY = RegularGridGeometry.create(GeoDatum.WGS_1984, GeoDatum.WGS_1984.createXYZ(4.5, 52.5, 0), 1, 1, 2, 2);

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	static DefaultTimeSeriesHeader header(final String locationId, final String ensembleId, final int member) {
		// The ensemble id comes from an anonymous header overriding getEnsembleId that is passed
		// to the constructor; the other fields are set on the result.
		final DefaultTimeSeriesHeader res = new DefaultTimeSeriesHeader(new DefaultTimeSeriesHeader() {
			@Override
			public String getEnsembleId() {
				return ensembleId;
			}
		});
		res.setLocationId(locationId);
		res.setParameterId("P");
		res.setTimeStep(HOURLY);
		res.setEnsembleMemberIndex(member);
		return res;
	}

	/**
	 * Grid at time index t of series s: s * 10 + t + 0.5 in each cell but the last, which is missing.
	 */
	static TimeSeriesArray series(final DefaultTimeSeriesHeader header, final int s, final int... timeIndices) {
		final TimeSeriesArray res = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, header);
		for (final int t : timeIndices) {
			// For series 1 at index 2, v = 12.5, so the cells are 12.5, -12.5, 0 and missing;
			// every value has one decimal.
			final float v = s * 10 + t + 0.5f;
			res.putOriginal(T0 + t * HOUR, new Coverage(GEOMETRY, new float[]{v, -v, 0, Float.NaN}, 0.1f));
		}
		return res;
	}

	static TimeSeriesArrays writeAndParse(final File xml, final TimeSeriesArrays arrays, final PiMapStackSerializer serializer) throws Exception {
		FileUtils.write(xml, new SimpleTimeSeriesContent(arrays), serializer);
		final SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
		// A fresh parser and handler for each call, so nothing carries over between writes.
		FileUtils.parse(xml, new PiMapStackParser(), handler);
		return handler.getTimeSeriesArrays();
	}

	static void assertGridsEqual(final TimeSeriesArray expected, final TimeSeriesArray actual) throws Exception {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.getTime(i), actual.getTime(i));
			// Every grid is compared with the shared GEOMETRY, since every series here is built on
			// it.
			assertEquals(GEOMETRY, actual.getCoverage(i).getGeometry());
			final float[] expectedValues = new float[4];
			final float[] actualValues = new float[4];
			expected.getCoverage(i).read(expectedValues);
			actual.getCoverage(i).read(actualValues);
			// Delta 0: values must come back exactly, and since JUnit counts NaN as equal to NaN,
			// the missing cell must stay missing.
			assertArrayEquals(expectedValues, actualValues, 0);
		}
	}

	@Test
	public void mapStacksOfEachKindAreReadBackEqual() throws Exception {
		for (final PiGridFileType type : new PiGridFileType[]{PiGridFileType.ASCII, PiGridFileType.PCRGRID}) {
			final TimeSeriesArray l1 = series(header("L1", null, 0), 1, 0, 1, 2);
			final TimeSeriesArray l2 = series(header("L2", null, 0), 2, 0, 1, 2);
			final PiMapStackSerializer serializer = new PiMapStackSerializer(type);
			// All values have one decimal, so one decimal is enough for the exact comparison
			// below.
			serializer.setNrOfDecimals(1);
			// A new folder for each kind keeps the grid files of the two passes apart.
			final TimeSeriesArrays readBack = writeAndParse(new File(tmp.newFolder(), "stack.xml"), new TimeSeriesArrays(l1, l2), serializer);
			assertEquals(2, readBack.size());
			assertEquals("L2", readBack.get(1).getHeader().getLocationId());
			// The hourly step set in the header is read back from the stack.
			assertEquals(HOURLY, readBack.get(1).getHeader().getTimeStep());
			assertGridsEqual(l1, readBack.get(0));
			assertGridsEqual(l2, readBack.get(1));
		}

		// two ensemble members in one .bil of 16-bit integers with one decimal
		final TimeSeriesArray member0 = series(header("L1", "E", 0), 1, 0, 1);
		final TimeSeriesArray member1 = series(header("L1", "E", 1), 2, 0, 1);
		final PiMapStackSerializer serializer = new PiMapStackSerializer(PiGridFileType.USGS);
		serializer.setNrOfBits(16);
		serializer.setNrOfDecimals(1);
		final File dir = tmp.newFolder();
		// Both members share location L1 and ensemble E, and they come back as two series with
		// member indices 0 and 1.
		final TimeSeriesArrays readBack = writeAndParse(new File(dir, "stack.xml"), new TimeSeriesArrays(member0, member1), serializer);
		assertEquals(2, readBack.size());
		assertEquals(1, ((DefaultTimeSeriesHeader) readBack.get(1).getHeader()).getEnsembleMemberIndex());
		assertGridsEqual(member0, readBack.get(0));
		assertGridsEqual(member1, readBack.get(1));
		assertEquals(2, dir.list().length - 1); // L1.bil and L1.hdr beside the map stack
	}
}
