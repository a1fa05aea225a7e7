/*
 * Checks that series written to CSV read back with the same times and values. It also checks how
 * flag columns look for a series that lacks a time another series has. Files go to a temporary
 * folder that the rule removes after each test.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings("deprecation")
public class CsvTimeSeriesWriterTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static TimeSeriesArray array() {
		return new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE);
	}

	@Test
	public void seriesWrittenToCsvReadBackEqual() throws Exception {
		final TimeSeriesArray level = array();
		final TimeSeriesArray flow = array();
		for (int i = 0; i < 3; i++) {
			// Level gets 0, 1.5 and 3 at hours 0, 1 and 2. Flow skips hour 1 and holds -20 and
			// -18.
			level.putOriginal(i * HOUR, 1.5f * i);
			if (i != 1) flow.putOriginal(i * HOUR, -20f + i);
		}
		final File file = new File(folder.getRoot(), "series.csv");
		// Dates are printed in GMT with a US locale, so the text does not depend on the machine's
		// zone or locale.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZoneUtils.GMT);
		final CsvTimeSeriesWriter writer = new CsvTimeSeriesWriter(file);
		// A comment line comes before the data rows.
		writer.println("# level and flow");
		writer.setDatePrinted(true);
		writer.setDateFormat(format);
		writer.write(new TimeSeriesArray[]{level, flow});
		writer.close();

		final CsvTimeSeriesReader reader = new CsvTimeSeriesReader(file);
		// The first column holds the date, and the series columns follow in order.
		reader.setDateTimeColumnIndex(0);
		final TimeSeriesArray[] read = {array(), array()};
		reader.read(read, 1);
		reader.close();
		assertEquals(3, read[0].size());
		for (int i = 0; i < 3; i++) {
			assertEquals(i * HOUR, read[0].getTime(i));
			assertEquals(level.getValue(i), read[0].getValue(i), 0f);
		}
		// Flow had no value at hour 1, so it reads back as NaN. At hour 2 it is -20 + 2 = -18.
		assertTrue(Float.isNaN(read[1].getValue(1)));
		assertEquals(-18f, read[1].getValue(2), 0f);
	}

	@Test
	public void flagColumnsOfATimeOneSeriesLacksShowMissing() throws Exception {
		final TimeSeriesArray level = array();
		final TimeSeriesArray flow = array();
		level.putOriginal(0L, 1f);
		final File file = new File(folder.getRoot(), "flags.csv");
		final CsvTimeSeriesWriter writer = new CsvTimeSeriesWriter(file);
		writer.setFlagAsIntPrinted(true);
		writer.write(new TimeSeriesArray[]{level, flow});
		writer.close();
		// One row at time 0: level 1.0 with flag 0, then flow, which lacks that time, as -999 with
		// flag 9.
		assertEquals("1.0,0,-999,9", new String(java.nio.file.Files.readAllBytes(file.toPath())).trim());
	}
}
