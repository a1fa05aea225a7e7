/*
 * Integration tests of DatabaseReplicator.replicate against MariaDB databases made by
 * MariaDbServer. One copies a gauge table and a reading table that references it, with NULL values
 * and a BIGINT beyond the int range, then compares every row as text. The other copies into a
 * table whose column has a type that not every source value converts to, and expects an
 * SQLException. Each test is limited to 60 seconds.
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DatabaseReplicatorTest {
    /**
     * The foreign key lets a reading row be inserted only after its gauge row exists, so a copy
     * must fill gauge before reading. Source and destination get the same schema.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE gauge (id INT PRIMARY KEY, name VARCHAR(20))",
            "CREATE TABLE reading (gauge_id INT, time DATETIME, value DOUBLE, count BIGINT, PRIMARY KEY (gauge_id, time), "
                    + "FOREIGN KEY (gauge_id) REFERENCES gauge (id))"};

    @Test(timeout = 60000)
    public void copiesRowsParentsFirst() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("replica_src", SCHEMA);
        server.createDatabase("replica_dst", SCHEMA);
        try (Connection connection = server.connect("replica_src"); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO gauge VALUES (1, 'Lobith'), (2, NULL)");
            // a count beyond the int range
            statement.execute("INSERT INTO reading VALUES (1, '2024-01-01 00:00:00', 12.5, 5000000000), (2, '2024-01-01 01:00:00', NULL, 7)");
            // The rows are committed before replicate reads the source through its own data
            // source.
            connection.commit();
        }
        // Both data sources are closed by try-with-resources before the rows are compared.
        try (DefaultExtendedDataSource src = server.newDataSource("replica_src", 2);
             DefaultExtendedDataSource dst = server.newDataSource("replica_dst", 2)) {
            DatabaseReplicator.replicate(src, dst);
        }
        assertEquals(rows("replica_src"), rows("replica_dst"));
        // The count 4 is 2 gauge rows plus 2 reading rows, so an empty destination can't pass the
        // equality above.
        assertEquals(4, rows("replica_dst").size());
    }

    @Test(timeout = 60000)
    public void aValueThatCannotBeConvertedFailsTheCopy() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("convert_src", "CREATE TABLE gauge (id INT PRIMARY KEY, name VARCHAR(20))");
        // The destination column is INT: '12' and '14' convert to it, while 'Lobith' does not.
        server.createDatabase("convert_dst", "CREATE TABLE gauge (id INT PRIMARY KEY, name INT)");
        try (Connection connection = server.connect("convert_src"); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO gauge VALUES (1, '12'), (2, 'Lobith'), (3, '14')");
            connection.commit();
        }
        try (DefaultExtendedDataSource src = server.newDataSource("convert_src", 2);
             DefaultExtendedDataSource dst = server.newDataSource("convert_dst", 2)) {
            DatabaseReplicator.replicate(src, dst);
            // This is reached only if replicate returns normally. The catch takes only
            // SQLException, so the AssertionError from fail still fails the test.
            fail();
        } catch (final SQLException e) {
            // expected: the slow copy stops at 'Lobith' and must not report success
        }
    }

    /**
     * Lists the rows of both tables in a fixed order as space-joined column text. A SQL NULL
     * arrives as a null String and is appended as "null", so NULLs are compared too.
     */
    private static List<String> rows(final String database) throws Exception {
        final List<String> res = new ArrayList<>();
        try (Connection connection = MariaDbServer.get().connect(database); Statement statement = connection.createStatement()) {
            for (final String sql : new String[]{"SELECT * FROM gauge ORDER BY id", "SELECT * FROM reading ORDER BY gauge_id"}) {
                try (ResultSet resultSet = statement.executeQuery(sql)) {
                    final ResultSetMetaData metaData = resultSet.getMetaData();
                    while (resultSet.next()) {
                        final StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) row.append(resultSet.getString(i)).append(' ');
                        res.add(row.toString());
                    }
                }
            }
        }
        return res;
    }
}
