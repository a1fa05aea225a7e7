/*
 * Checks getRowCount, the byte size runTable derives from row counts and octet lengths, and the
 * lines run logs per table and for the total. The messages of the class's log4j logger are
 * captured through an added appender.
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.ByteSize;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class DatabaseTableSpaceAnalyserTest {
    @Test(timeout = 60000)
    public void tableSizesFromRowCountsAndOctetLengths() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("space",
                "CREATE TABLE gauge (id INT PRIMARY KEY, name VARCHAR(20), ts DATETIME, photo BLOB)",
                "INSERT INTO gauge VALUES (1, 'Lobith', NOW(), REPEAT('x', 40)), (2, 'Kampen', NOW(), NULL), (3, NULL, NULL, NULL)",
                "CREATE TABLE empty_table (id INT)");
        final List<String> messages = new ArrayList<>();
        // Keeps the rendered text of each event; requiresLayout returns false, so no layout needs
        // to be set.
        final AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(final LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        final Logger logger = Logger.getLogger(DatabaseTableSpaceAnalyser.class);
        logger.addAppender(appender);
        try (DefaultExtendedDataSource dataSource = server.newDataSource("space", 1)) {
            assertEquals(3, DatabaseTableSpaceAnalyser.getRowCount(dataSource, "gauge"));
            // 3 ints of 4, names of 6 + 6, 3 times of 8, photo 40 octets
            final long size = DatabaseTableSpaceAnalyser.runTable(dataSource, "gauge");
            // 12 + 12 + 24 + 40 gives 88 bytes.
            assertEquals(3 * 4 + 12 + 3 * 8 + 40, size);
            DatabaseTableSpaceAnalyser.run(dataSource);
            // The message must match exactly, spaces included.
            assertTrue(messages.toString(), messages.contains("Table empty_table :  0 rows "));
            assertTrue(messages.toString(), messages.contains("Calculated database size " + ByteSize.toString(size)));
        } finally {
            // The appender is removed in finally, so later logging does not keep filling this
            // list.
            logger.removeAppender(appender);
        }
    }
}
