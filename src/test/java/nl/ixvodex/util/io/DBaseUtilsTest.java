/*
 * Checks DBaseUtils in several ways: copying chosen rows with renamed columns, and compressing a
 * .dbf into a .dbz and comparing tables. It also checks that accented text survives compression,
 * and that CSV converts to .dbf and .dbz and back to CSV. The table helper writes a four-row
 * sample in which only the last level varies between calls, so two tables can differ in a single
 * cell.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.TimeZoneUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBaseUtilsTest {
	private static final long DAY = 86400000L;
	/**
	 * "Rijn" appears twice, so the names hold three distinct values.
	 */
	private static final String[] NAMES = {"Amstel", "Rijn", "Maas", "Rijn"};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Rows get the levels -1.25, -0.25, missing and lastLevel. WET is true for rows 0 and 2, and
	 * the dates run from day 18000 to day 18003 after the epoch.
	 */
	private File table(final String name, final double lastLevel) throws Exception {
		final File file = new File(folder.getRoot(), name);
		try (DBaseFileWriter w = new DBaseFileWriter(file, StandardCharsets.US_ASCII, TimeZoneUtils.GMT)) {
			w.setRows(NAMES.length);
			final DBaseColumn text = w.addCharacterColumn("NAME", 10);
			final DBaseColumn level = w.addNumericColumn("LEVEL", 6, 2);
			final DBaseColumn wet = w.addLogicalColumn("WET");
			final DBaseColumn date = w.addDateColumn("DAY");
			w.writeHeader();
			for (int i = 0; i < NAMES.length; i++) {
				w.setString(text, NAMES[i]);
				w.setDouble(level, i == 3 ? lastLevel : i == 2 ? Double.NaN : i - 1.25);
				w.setBoolean(wet, i % 2 == 0);
				w.setTimeStamp(date, (18000 + i) * DAY, Long.MIN_VALUE);
				w.writeRow();
			}
			w.writeEndOfFileMark();
		}
		return file;
	}

	private static DBaseFileReader reader(final File file) throws Exception {
		return new DBaseFileReader(file, StandardCharsets.US_ASCII, TimeZoneUtils.GMT);
	}

	@Test
	public void copyChosenRowsWithRenamedColumns() throws Exception {
		final File out = new File(folder.getRoot(), "copy.dbf");
		// The map goes from source name to output name. LEVEL and WET are not in it, and the copy
		// holds only RIVER and DAY, as getColumnNames shows.
		final Map<String, String> columns = new HashMap<>();
		columns.put("NAME", "RIVER");
		columns.put("DAY", "DAY");
		// Rows 1 and 3 are copied, and both hold "Rijn".
		DBaseUtils.copy(table("in.dbf", 3.5), out, new int[]{1, 3}, columns);
		try (DBaseFileReader r = reader(out)) {
			assertEquals(2, r.getRows());
			assertEquals(Arrays.asList("RIVER", "DAY"), Arrays.asList(DBaseUtils.getColumnNames(r)));
			// The copied column is 4 wide, the length of the only name copied, not the source's
			// 10.
			assertEquals(4, r.getColumn("RIVER").getLength());
			r.next();
			assertEquals("Rijn", r.getString(r.getColumn("RIVER")));
			assertEquals(18001 * DAY, r.getTimeStamp(r.getColumn("DAY"), -1));
			r.next();
			assertEquals(18003 * DAY, r.getTimeStamp(r.getColumn("DAY"), -1));
			assertFalse(r.next());
		}
	}

	@Test
	public void compressIntoDbzAndCompareTables() throws Exception {
		final File dbf = table("in.dbf", 3.5);
		final File dbz = new File(folder.getRoot(), "in.dbz");
		DBaseUtils.compress(dbf, dbz);
		try (DBaseFileReader r = reader(dbz)) {
			assertTrue(r.isCompressed());
			// The dictionary holds three values: Amstel, Rijn and Maas.
			assertEquals(NAMES.length - 1, r.getColumn("NAME").getDictionarySize());
		}
		// equals compares content across the two formats. The .dbz matches its source, while a
		// table that differs only in the last level does not.
		assertTrue(DBaseUtils.equals(dbf, dbz));
		assertFalse(DBaseUtils.equals(dbf, table("other.dbf", 3.25)));
	}

	@Test
	public void compressKeepsAccentedText() throws Exception {
		final File dbf = new File(folder.getRoot(), "accents.dbf");
		try (DBaseFileWriter w = new DBaseFileWriter(dbf, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
			w.setRows(1);
			final DBaseColumn text = w.addCharacterColumn("NAME", 10);
			w.writeHeader();
			w.setString(text, "Rh\u00f4ne");
			w.writeRow();
			w.writeEndOfFileMark();
		}
		final File dbz = new File(folder.getRoot(), "accents.dbz");
		DBaseUtils.compress(dbf, dbz);
		try (DBaseFileReader r = new DBaseFileReader(dbz, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
			assertTrue(r.isCompressed());
			assertTrue(r.next());
			assertEquals("Rh\u00f4ne", r.getString(r.getColumn("NAME")));
		}
	}

	@Test
	public void csvToDbfAndDbzAndDbfBackToCsv() throws Exception {
		final File csv = new File(folder.getRoot(), "in.csv");
		// The input is separated by semicolons, with a comment line and a header. A quoted field
		// holds a semicolon, and empty cells stand for missing values.
		Files.write(csv.toPath(), Arrays.asList("# gauges", "name;count;level;flow",
				"Amstel;12;1.25;1.5E-3", "\"Rijn; Lobith\";-7;10.50;2e5", "Maas;;0.75;"), StandardCharsets.US_ASCII);
		for (final String name : new String[]{"out.dbf", "out.dbz"}) {
			final File dbf = new File(folder.getRoot(), name);
			DBaseUtils.convertCsvToDBase(csv, StandardCharsets.US_ASCII, dbf, StandardCharsets.US_ASCII);
			try (DBaseFileReader r = reader(dbf)) {
				assertEquals(3, r.getRows());
				assertEquals(DBaseColumnType.CHARACTER, r.getColumn("name").getType());
				// Flow, written in exponent form, becomes a DOUBLE column, while name stays
				// CHARACTER.
				assertEquals(DBaseColumnType.DOUBLE, r.getColumn("flow").getType());
				r.next();
				r.next();
				assertEquals("Rijn; Lobith", r.getString(r.getColumn("name")));
				assertEquals(-7, r.getInteger(r.getColumn("count"), 0));
				assertEquals(10.5, r.getDouble(r.getColumn("level")), 0);
				assertEquals(2e5, r.getDouble(r.getColumn("flow")), 0);
				r.next();
				// The empty count cell reads as a null string, and the empty flow cell as NaN.
				assertNull(r.getString(r.getColumn("count")));
				assertTrue(Double.isNaN(r.getDouble(r.getColumn("flow"))));
			}
		}
		final File back = new File(folder.getRoot(), "back.csv");
		// The way back to CSV uses commas and quotes every value, leaves missing cells empty and
		// drops the comment line. Level keeps its text "10.50", while flow is printed as a double,
		// such as 0.0015 and 200000.0.
		DBaseUtils.convertDBaseToCsv(new File(folder.getRoot(), "out.dbf"), back);
		assertEquals(Arrays.asList("\"name\",\"count\",\"level\",\"flow\"", "\"Amstel\",\"12\",\"1.25\",\"0.0015\"",
				"\"Rijn; Lobith\",\"-7\",\"10.50\",\"200000.0\"", "\"Maas\",,\"0.75\","), Files.readAllLines(back.toPath()));
	}
}
