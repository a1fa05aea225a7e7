/*
 * Writes dBase tables with DBaseFileWriter and reads them back with DBaseFileReader, both as plain
 * .dbf and as compressed .dbz; the file extension decides which, as isCompressed confirms. Each
 * writer keeps one order: set the row count, add columns, writeHeader, then set cells and writeRow
 * for each row, then writeEndOfFileMark. All of this runs in try-with-resources, so the file is
 * closed before it is read. The tests cover every column type with missing cells, dates in several
 * time zones, times before 1970, wide compressed integers, column sizing and the column limit.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import nl.ixvodex.util.TimeZoneUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBaseFileWriterTest {
	private static final long DAY = 86400000L;
	private static final long T = 1234567890000L; // 2009-02-13 23:31:30 GMT

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * GMT by default, so written dates and times match the millisecond values directly.
	 */
	private DBaseFileWriter writer(final String name, final int rows) throws Exception {
		return writer(name, rows, TimeZoneUtils.GMT);
	}

	private DBaseFileWriter writer(final String name, final int rows, final TimeZone timeZone) throws Exception {
		final DBaseFileWriter res = new DBaseFileWriter(new File(folder.getRoot(), name), StandardCharsets.ISO_8859_1, timeZone);
		res.setVersion(DBaseVersion.VII);
		res.setRows(rows);
		return res;
	}

	private DBaseFileReader reader(final String name) throws Exception {
		return reader(name, TimeZoneUtils.GMT);
	}

	private DBaseFileReader reader(final String name, final TimeZone timeZone) throws Exception {
		return new DBaseFileReader(new File(folder.getRoot(), name), StandardCharsets.ISO_8859_1, timeZone);
	}

	@Test
	public void dbfAndDbzWithEveryColumnTypeAndMissingCellsReadBack() throws Exception {
		for (final String name : new String[]{"t.dbf", "t.dbz"}) {
			try (DBaseFileWriter w = writer(name, 2)) {
				final DBaseColumn text = w.addCharacterColumn("NAME", "Amstel", "Rijn");
				// The numeric column spans -12.5 to 99.75 with 2 decimals. Its value -12.25 fits
				// that range.
				final DBaseColumn number = w.addNumericColumn("LEVEL", -12.5, 99.75, 2);
				final DBaseColumn real = w.addDoubleColumn("FLOW");
				final DBaseColumn logical = w.addLogicalColumn("WET");
				final DBaseColumn date = w.addDateColumn("DAY");
				final DBaseColumn stamp = w.addTimeStampColumn("TIME");
				w.writeHeader();
				w.setString(text, "Rijn");
				w.setDouble(number, -12.25);
				w.setDouble(real, 1.5e-7);
				w.setBoolean(logical, Boolean.TRUE);
				w.setTimeStamp(date, -1000 * DAY, Long.MIN_VALUE); // 1967-04-07
				w.setTimeStamp(stamp, T, Long.MIN_VALUE);
				w.writeRow();
				// The second row sets every cell to its missing form: null text, NaN, a null
				// Boolean and Long.MIN_VALUE times.
				w.setString(text, null);
				w.setDouble(number, Double.NaN);
				w.setDouble(real, Double.NaN);
				w.setBoolean(logical, (Boolean) null);
				w.setTimeStamp(date, Long.MIN_VALUE, Long.MIN_VALUE);
				w.setTimeStamp(stamp, Long.MIN_VALUE, Long.MIN_VALUE);
				w.writeRow();
				w.writeEndOfFileMark();
			}
			try (DBaseFileReader r = reader(name)) {
				assertEquals(name, name.endsWith("dbz"), r.isCompressed());
				assertEquals(2, r.getRows());
				assertTrue(r.next());
				// The lower-case name "name" finds the column NAME, so the lookup ignores case.
				assertEquals("Rijn", r.getString(r.getColumn("name")));
				assertEquals(-12.25, r.getDouble(r.getColumn("LEVEL")), 0);
				assertEquals(1.5e-7, r.getDouble(r.getColumn("FLOW")), 0);
				assertEquals(Boolean.TRUE, r.getBoolean(r.getColumn("WET")));
				// a .dbz holds the date as a 3-byte day number, a .dbf as yyyyMMdd text
				assertEquals(name, name.endsWith("dbz") ? 3 : 8, r.getColumn("DAY").getLength());
				assertEquals(name, "19670407", r.getString(r.getColumn("DAY")));
				assertEquals(name, -1000 * DAY, r.getTimeStamp(r.getColumn("DAY"), -1));
				assertEquals(T, r.getTimeStamp(r.getColumn("TIME"), -1));
				assertTrue(r.next());
				assertNull(r.getString(r.getColumn("NAME")));
				assertTrue(Double.isNaN(r.getDouble(r.getColumn("LEVEL"))));
				assertTrue(Double.isNaN(r.getDouble(r.getColumn("FLOW"))));
				assertNull(r.getBoolean(r.getColumn("WET")));
				// Missing dates and times read back as the default -1 that is passed in.
				assertEquals(-1, r.getTimeStamp(r.getColumn("DAY"), -1));
				assertEquals(-1, r.getTimeStamp(r.getColumn("TIME"), -1));
				assertFalse(r.next());
			}
		}
	}

	@Test
	public void datesAndTimeStampsInATimeZoneReadBackEqual() throws Exception {
		final String[] days = {"20240713", "20240113", "19560424"}; // summer, winter, before 1970
		for (final String id : new String[]{"GMT+1", "Europe/Amsterdam", "America/New_York", "Asia/Tokyo"}) {
			final TimeZone zone = TimeZone.getTimeZone(id);
			final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm");
			format.setTimeZone(zone);
			final long[] midnights = new long[days.length];
			final long[] times = new long[days.length];
			for (int i = 0; i < days.length; i++) {
				// Midnight and 12:30 are parsed in the zone itself. A date written in that zone
				// must read back as exactly that midnight, in summer, in winter and before 1970.
				midnights[i] = format.parse(days[i] + " 00:00").getTime();
				times[i] = format.parse(days[i] + " 12:30").getTime();
			}
			for (final String name : new String[]{"z.dbf", "z.dbz"}) {
				// The writer and the reader share the zone, so the day text and the times must
				// match.
				try (DBaseFileWriter w = writer(name, days.length, zone)) {
					final DBaseColumn date = w.addDateColumn("DAY");
					final DBaseColumn stamp = w.addTimeStampColumn("TIME");
					w.writeHeader();
					for (int i = 0; i < days.length; i++) {
						w.setTimeStamp(date, midnights[i], Long.MIN_VALUE);
						w.setTimeStamp(stamp, times[i], Long.MIN_VALUE);
						w.writeRow();
					}
					w.writeEndOfFileMark();
				}
				try (DBaseFileReader r = reader(name, zone)) {
					for (int i = 0; i < days.length; i++) {
						assertTrue(r.next());
						assertEquals(id + " " + name, days[i], r.getString(r.getColumn("DAY")));
						assertEquals(id + " " + name, midnights[i], r.getTimeStamp(r.getColumn("DAY"), -1));
						assertEquals(id + " " + name, times[i], r.getTimeStamp(r.getColumn("TIME"), -1));
					}
				}
			}
		}
	}

	@Test
	public void timeStampBefore1970ReadsBackTheSameDay() throws Exception {
		final long time = -6 * 3600000L; // 1969-12-31 18:00 GMT
		try (DBaseFileWriter w = writer("old.dbf", 1)) {
			final DBaseColumn stamp = w.addTimeStampColumn("TIME");
			w.writeHeader();
			w.setTimeStamp(stamp, time, Long.MIN_VALUE);
			w.writeRow();
			w.writeEndOfFileMark();
		}
		try (DBaseFileReader r = reader("old.dbf")) {
			r.next();
			// Six hours before the epoch must read back to the millisecond.
			assertEquals(time, r.getTimeStamp(r.getColumn("TIME"), -1));
		}
	}

	@Test
	public void missingValueInWideCompressedIntegerColumnStaysMissing() throws Exception {
		try (DBaseFileWriter w = writer("wide.dbz", 2)) {
			// The range from -1 to 2^40 goes beyond the int range, so the compressed column is
			// wider than an int.
			final DBaseColumn column = w.addNumericColumn("COUNT", -1L, 1L << 40, 0);
			w.writeHeader();
			// Both rows write the type's minimum as the value and as the second argument. Both
			// must read back as missing, which yields the default -99.
			w.setScaledValue(column, Long.MIN_VALUE, Long.MIN_VALUE);
			w.writeRow();
			w.setInteger(column, Integer.MIN_VALUE, Integer.MIN_VALUE);
			w.writeRow();
			w.writeEndOfFileMark();
		}
		try (DBaseFileReader r = reader("wide.dbz")) {
			final DBaseColumn column = r.getColumn("COUNT");
			r.next();
			assertEquals(-99, r.getScaledValue(column, -99));
			r.next();
			assertEquals(-99, r.getScaledValue(column, -99));
		}
	}

	@Test
	public void numericColumnsAreSizedForTheirValues() throws Exception {
		try (DBaseFileWriter w = writer("size.dbf", 1)) {
			// the values are scaled once: "-3.50" needs 5 characters
			assertEquals(5, w.addNumericColumn("A", new double[]{1.25, -3.5}, 2).getLength());
			// a maximum beyond the int range must still fit
			final DBaseColumn big = w.addNumericColumn("B", 0, 1e10, 0);
			w.writeHeader();
			// 1e10 written with no decimals takes 11 digits, and setting it must not fail.
			w.setDouble(big, 1e10);
		}
	}

	@Test
	public void aTableHoldsAtMost255Columns() throws Exception {
		try (DBaseFileWriter w = writer("wide.dbf", 0)) {
			// 255 columns are accepted. The 256th must throw IllegalStateException.
			for (int i = 0; i < 255; i++)
				w.addLogicalColumn("C" + i);
			try {
				w.addLogicalColumn("C255");
				fail();
			} catch (final IllegalStateException e) {
				// expected
			}
		}
	}
}
