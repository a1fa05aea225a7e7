/*
 * Runs a query on a MariaDB test database, writes its result set to a dBase file with DBaseUtils,
 * then reads the file back with DBaseFileReader. The read-back checks the column widths chosen for
 * the file, the value of each column type in the first row, and how SQL NULLs come back in the
 * second row. The export try block must end before the reader opens, so the stream is flushed and
 * closed before the file is read.
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.DBaseFileReader;
import nl.ixvodex.util.io.DBaseUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemoryResultSetTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void queryExportedToDbaseFile() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        // The second row holds NULL in level, ts and active, so the read-back can check how each
        // column type stores a missing value.
        server.createDatabase("export",
                "CREATE TABLE gauge (id INT PRIMARY KEY, name VARCHAR(20), km INT, level DOUBLE, ts DATETIME, active BOOLEAN)",
                "INSERT INTO gauge VALUES (1, 'Lobith', 862, 9.25, '2024-01-01 12:00:00', TRUE), (2, 'Kampen', -5, NULL, NULL, NULL)");
        final File file = folder.newFile("gauges.dbf");
        // ORDER BY id fixes the row order, so the first next() on the reader gives Lobith.
        final String sql = "SELECT name, km, level, ts, active FROM gauge ORDER BY id";
        try (DefaultExtendedDataSource dataSource = server.newDataSource("export", 1);
             ExtendedConnection connection = dataSource.getConnection();
             ExtendedStatement statement = connection.createStatement();
             ExtendedResultSet resultSet = statement.executeQuery(sql);
             OutputStream out = new FileOutputStream(file)) {
            DBaseUtils.copyResultSetToDbf(resultSet, sql, out, file.getName(), StandardCharsets.UTF_8, TimeZoneUtils.GMT);
        }
        try (DBaseFileReader reader = new DBaseFileReader(file, StandardCharsets.UTF_8, TimeZoneUtils.GMT)) {
            assertEquals(2, reader.getRows());
            // The width follows the longest value and not the declared VARCHAR(20): "Lobith" and
            // "Kampen" are both 6 characters.
            assertEquals(6, reader.getColumn("name").getLength());
            // "862" needs 3 characters and "-5" needs 2, so the width is 3.
            assertEquals(3, reader.getColumn("km").getLength());
            assertTrue(reader.next());
            assertEquals("Lobith", reader.getString(reader.getColumn("name")));
            assertEquals(862, reader.getInteger(reader.getColumn("km"), Integer.MIN_VALUE));
            assertEquals(9.25, reader.getDouble(reader.getColumn("level")), 0);
            // 2024-01-01 00:00 GMT is 1704067200 seconds after the epoch, and 12 hours adds 43200
            // seconds, giving 1704110400000 ms.
            assertEquals(1704110400000L, reader.getTimeStamp(reader.getColumn("ts"), Long.MIN_VALUE));
            assertEquals(Boolean.TRUE, reader.getBoolean(reader.getColumn("active")));
            assertTrue(reader.next());
            assertEquals(-5, reader.getInteger(reader.getColumn("km"), Integer.MIN_VALUE));
            // A NULL double reads back as NaN, while the timestamp below returns the given default
            // and the Boolean returns null.
            assertTrue(Double.isNaN(reader.getDouble(reader.getColumn("level"))));
            assertEquals(Long.MIN_VALUE, reader.getTimeStamp(reader.getColumn("ts"), Long.MIN_VALUE));
            assertNull(reader.getBoolean(reader.getColumn("active")));
            assertFalse(reader.next());
        }
    }
}
