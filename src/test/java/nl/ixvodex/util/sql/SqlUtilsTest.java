/*
 * Builds a database with two tables, a view and two rows, then exercises SqlUtils. Through a data
 * source it checks table and view names, case-insensitive existence checks and a single-value
 * query. Through a tested connection it checks primary keys, the generated UPDATE SQL and its
 * parameter names, and a string column read with a named parameter. Without any connection it
 * checks INSERT SQL building, table name parsing and host and port parsing from JDBC URLs.
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SqlUtilsTest {
    @Test(timeout = 60000)
    public void schemaLookUpsAndBuiltSql() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("helpers",
                "CREATE TABLE gauge (id INT PRIMARY KEY, name VARCHAR(20))",
                "CREATE TABLE reading (gauge_id INT, time DATETIME, value DOUBLE, PRIMARY KEY (gauge_id, time))",
                "CREATE VIEW named_gauge AS SELECT name FROM gauge WHERE name IS NOT NULL",
                "INSERT INTO gauge VALUES (1, 'Lobith'), (2, 'Kampen')");
        try (DefaultExtendedDataSource dataSource = server.newDataSource("helpers", 1)) {
            final String[] tables = SqlUtils.getTableNames(dataSource);
            // The order of getTableNames is not part of the check, so it is sorted first; the view
            // named_gauge is not among the table names.
            Arrays.sort(tables);
            assertArrayEquals(new String[]{"gauge", "reading"}, tables);
            assertArrayEquals(new String[]{"named_gauge"}, SqlUtils.getViewNames(dataSource));
            // The lookups find lower-case objects from upper-case names.
            assertTrue(SqlUtils.tableOrViewExists(dataSource, "NAMED_GAUGE"));
            assertTrue(SqlUtils.columnExists(dataSource, "gauge", "NAME"));
            assertFalse(SqlUtils.columnExists(dataSource, "gauge", "km"));
            assertEquals(2L, SqlUtils.executeFunction(dataSource, "SELECT COUNT(1) FROM gauge"));

            try (ExtendedConnection connection = SqlUtils.getTestedConnection(dataSource)) {
                assertEquals(new HashSet<>(Arrays.asList("GAUGE", "READING")), SqlUtils.getUpperCaseTableNames(connection));
                assertArrayEquals(new String[]{"gauge_id", "time"}, SqlUtils.getPrimaryKeys(connection, "reading"));
                final String updateSql = SqlUtils.getUpdateSql(connection, "reading");
                // SET holds the one non-key column and WHERE holds the key columns in key order,
                // so the parameter names follow the question marks: value, gauge_id, time.
                assertEquals("UPDATE reading SET value=? WHERE gauge_id=? AND time=?", updateSql);
                assertArrayEquals(new String[]{"value", "gauge_id", "time"}, SqlUtils.getParameterNames(updateSql));
                try (ExtendedPreparedStatement statement = connection.prepareStatement("SELECT name FROM gauge WHERE id > ? ORDER BY id")) {
                    // The parameter is set by the name "id", the column it is compared with in "id
                    // > ?".
                    statement.setInt("id", 0);
                    // Values come back in row order from the first column.
                    assertArrayEquals(new String[]{"Lobith", "Kampen"}, SqlUtils.getStringColumn(statement));
                }
            }
        }
        final String insertSql = SqlUtils.getInsertSql("gauge", new String[]{"id", "name"});
        assertEquals("INSERT INTO gauge (id, name) VALUES (?, ?)", insertSql);
        assertArrayEquals(new String[]{"id", "name"}, SqlUtils.getParameterNames(insertSql));
        assertEquals("gauge", SqlUtils.getSqlStatementTableName(insertSql));

        // An explicit port in the URL is used as given.
        assertSocketAddress("localhost", 3307, "jdbc:mariadb://localhost:3307/helpers");
        // A mysql URL without a port gives 3306.
        assertSocketAddress("localhost", 3306, "jdbc:mysql://localhost/helpers");
        // For the Oracle thin form, host and port come after the @ sign, before the SID.
        assertSocketAddress("localhost", 1522, "jdbc:oracle:thin:@localhost:1522:orcl");
    }

    private static void assertSocketAddress(final String host, final int port, final String url) throws Exception {
        final InetSocketAddress address = SqlUtils.getSocketAddress(url);
        assertEquals(host, address.getHostString());
        assertEquals(port, address.getPort());
    }
}
