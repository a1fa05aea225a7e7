/*
 * Builds table metadata from column types through a helper that names the columns c0, c1 and so
 * on, sets date and time patterns, and gives a parser factory only to the last column. The test
 * then checks dropping skipped columns, creating parsers and date-time formats, and rejecting two
 * location columns.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.Test;

import nl.ixvodex.util.Factory;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata.ColumnType;

public class TimeSeriesTableMetadataTest {

	@SuppressWarnings("unchecked")
	private static TimeSeriesTableMetadata create(final ColumnType... types) {
		final int n = types.length;
		final String[] names = new String[n];
		final String[] patterns = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = "c" + i;
			if (types[i] == ColumnType.DATE) patterns[i] = "yyyy-MM-dd";
			if (types[i] == ColumnType.TIME) patterns[i] = "HH:mm";
		}
		// Only the last column gets a factory, so createParsers gives null for the others.
		final Factory<Parser<TimeSeriesContentHandler>>[] factories = new Factory[n];
		factories[n - 1] = () -> new Parser<TimeSeriesContentHandler>() {
		};
		return new TimeSeriesTableMetadata("table", types, names, patterns, new String[n], new String[n], new String[n], factories,
				new int[n], new int[n], new String[n], new String[n], new String[n], new String[n]);
	}

	@Test
	public void columnsCheckedSkippedDroppedParsersAndFormatsCreated() throws Exception {
		final TimeSeriesTableMetadata metadata = create(ColumnType.DATE, ColumnType.SKIPPED, ColumnType.TIME, ColumnType.LOCATION, ColumnType.VALUE);
		// Dropping SKIPPED at index 1 leaves DATE, TIME, LOCATION, VALUE; the time column moves
		// from 2 to 1 while the location keeps its name c3.
		final TimeSeriesTableMetadata compact = metadata.remainNonSkippedColumns();
		assertEquals(4, compact.getColumnCount());
		assertEquals(1, compact.getTimeColumnIndex());
		assertEquals("c3", compact.getLocationIdColumnName());

		final Parser<TimeSeriesContentHandler>[] parsers = compact.createParsers();
		assertNull(parsers[0]);
		// Index 3 is the value column, the last one, the only column with a factory.
		assertNotNull(parsers[3]);

		final FastDateFormat[] formats = compact.createDateTimeFormats(TimeZone.getTimeZone("GMT+1"));
		// the date is read in the zone, the separate time column in GMT
		assertEquals(-3_600_000L, formats[0].parse("1970-01-01").getTime());
		// 1:30 read in GMT is 90 minutes: 5,400,000 ms.
		assertEquals(5_400_000L, formats[1].parse("01:30").getTime());
		try {
			compact.createDateTimeFormats(TimeZone.getTimeZone("Europe/Amsterdam"));
			fail();
		} catch (IllegalArgumentException e) {
			// a time column cannot be added to a date in a zone with daylight saving
		}
		try {
			create(ColumnType.DATE_TIME, ColumnType.LOCATION, ColumnType.LOCATION, ColumnType.VALUE);
			fail();
		} catch (IllegalArgumentException e) {
			// The message is the text of the failed condition.
			assertEquals("ObjectArrayUtils.count(columnTypes, ColumnType.LOCATION) > 1", e.getMessage());
		}
	}
}
