/*
 * One pool of two connections to the "pool" database is opened once for the class and closed after
 * it. The tests share the location table, so each works on its own ids. Together they check
 * binding by name, statement reuse, one connection per thread, name lookups in results, timestamp
 * updates under a non-GMT default zone, closing a statement after its connection, and committing a
 * deleted row.
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultExtendedDataSourceTest {
    private static final long TIME = 1700000000000L; // 2023-11-14 22:13:20 GMT
    /**
     * Set in startPool and closed in closePool; the null check covers a start that failed.
     */
    private static DefaultExtendedDataSource dataSource;

    @BeforeClass
    public static void startPool() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("pool", "CREATE TABLE location (id INT PRIMARY KEY, name VARCHAR(20), km INT, ts DATETIME)");
        dataSource = server.newDataSource("pool", 2);
    }

    @AfterClass
    public static void closePool() throws Exception {
        if (dataSource != null) dataSource.close();
    }

    @Test(timeout = 60000)
    public void pooledConnectionsBindAndReadByName() throws Exception {
        assertTrue(Arrays.asList(DefaultExtendedDataSource.getOpenDataSources()).contains(dataSource));
        final String insertSql = "INSERT INTO location (id, name, km, ts) VALUES (?, ?, ?, ?)";
        try (ExtendedConnection connection = dataSource.getConnection()) {
            final ExtendedPreparedStatement insert = connection.prepareStatement(insertSql);
            // Parameters are bound by the name of the column each placeholder belongs to, not by
            // position.
            insert.setInt("id", 1);
            insert.setString("name", "Lobith");
            insert.setNull("km", Types.INTEGER);
            // Timestamps are given as milliseconds; the pool was made with GMT as its time zone.
            insert.setTimestamp("ts", TIME);
            assertEquals(1, insert.executeUpdate());
            insert.close();
            // Connections start in manual commit mode, so row 1 exists for other transactions only
            // after this commit.
            connection.commit();
            // the closed statement was pooled for its SQL; without commit this insert is rolled back
            final ExtendedPreparedStatement insert2 = connection.prepareStatement(insertSql);
            assertSame(insert, insert2);
            insert2.setInt("id", 2);
            insert2.setString("name", "Kampen");
            insert2.setInt("km", 995);
            insert2.setTimestamp("ts", TIME);
            // Row 2 is never committed, which is why the select below finds only Lobith.
            insert2.executeUpdate();
            insert2.close();

            // one connection per thread, another thread gets its own
            try {
                // While this thread still holds an open connection, asking again throws instead of
                // handing out a second one.
                dataSource.getConnection();
                fail();
            } catch (final IllegalThreadStateException e) {
                // expected
            }
            // A pool thread gets the second of the two connections, whose native connection must
            // differ.
            final Object other = CompletableFuture.supplyAsync(() -> {
                try (ExtendedConnection connection2 = dataSource.getConnection()) {
                    return connection2.getNativeConnection();
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }).get();
            assertNotSame(connection.getNativeConnection(), other);
        }
        try (ExtendedConnection connection = dataSource.getConnection();
             ExtendedPreparedStatement select = connection.prepareStatement("SELECT name, km AS river_km, ts FROM location WHERE id < ?")) {
            // For "id < ?" the placeholder is named after the column it is compared with.
            select.setInt("id", 3);
            try (ExtendedResultSet resultSet = select.executeQuery()) {
                assertTrue(resultSet.next());
                // Column names are looked up without regard to case, and an alias such as river_km
                // counts as a name.
                assertEquals("Lobith", resultSet.getString("NAME"));
                // km was bound to NULL, so getInt returns the given default of -1.
                assertEquals(-1, resultSet.getInt(resultSet.findColumn("river_km"), -1));
                assertEquals(TIME, resultSet.getTimeStampAsMillis(3));
                assertFalse(resultSet.next());
            }
        }
    }

    @Test(timeout = 60000)
    public void reusedStatementResolvesNamesOfItsNewQuery() throws Exception {
        // The same statement runs two queries, and in the second b moves from column 2 to column
        // 1, so the name lookup must follow the current result set.
        try (ExtendedConnection connection = dataSource.getConnection(); ExtendedStatement statement = connection.createStatement()) {
            try (ExtendedResultSet resultSet = statement.executeQuery("SELECT 1 AS a, 2 AS b")) {
                assertTrue(resultSet.next());
                assertEquals(2, resultSet.getInt("b"));
            }
            try (ExtendedResultSet resultSet = statement.executeQuery("SELECT 3 AS b")) {
                assertTrue(resultSet.next());
                assertEquals(3, resultSet.getInt("b"));
            }
        }
    }

    @Test(timeout = 60000)
    public void updateTimestampFromMillisShiftsOnce() throws Exception {
        final TimeZone defaultTimeZone = TimeZone.getDefault();
        // A default zone of GMT+2 makes a double zone shift visible as a two-hour error. The old
        // zone is restored in finally, since other tests run in the same JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try (ExtendedConnection connection = dataSource.getConnection()) {
            try (ExtendedStatement statement = connection.createStatement()) {
                // The row starts with a NULL ts, which the updatable result set then sets to TIME.
                statement.executeUpdate("INSERT INTO location (id, name) VALUES (3, 'Emmerich')");
            }
            try (ExtendedPreparedStatement select = connection.prepareStatement("SELECT id, ts FROM location WHERE id = 3",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                 ExtendedResultSet resultSet = select.executeQuery()) {
                assertTrue(resultSet.next());
                resultSet.updateTimestamp(2, TIME);
                resultSet.updateRow();
            }
            connection.commit();
            try (ExtendedStatement statement = connection.createStatement();
                 ExtendedResultSet resultSet = statement.executeQuery("SELECT ts FROM location WHERE id = 3")) {
                assertTrue(resultSet.next());
                // Reading back the exact milliseconds shows the stored time was shifted only once.
                assertEquals(TIME, resultSet.getTimeStampAsMillis(1));
            }
        } finally {
            TimeZone.setDefault(defaultTimeZone);
        }
    }

    @Test(timeout = 60000)
    public void closingStatementOfClosedConnectionLeavesSentinelAlive() throws Exception {
        // Declared outside the try, so the statement outlives its connection.
        final ExtendedPreparedStatement statement;
        try (ExtendedConnection connection = dataSource.getConnection()) {
            statement = connection.prepareStatement("SELECT name FROM location WHERE id = ?");
        }
        // the connection closed the statement permanently, closing it again must not mark the
        // closed connection dead
        statement.close();
        // CLOSED is a shared NativeConnection, so marking it dead would affect every later use.
        assertFalse(NativeConnection.CLOSED.dead);
    }

    @Test(timeout = 60000)
    public void deletedRowIsCommitted() throws Exception {
        try (ExtendedConnection connection = dataSource.getConnection()) {
            try (ExtendedStatement statement = connection.createStatement()) {
                // Row 4 is committed first, so the delete removes a row that other connections can
                // already see.
                statement.executeUpdate("INSERT INTO location (id, name) VALUES (4, 'Nijmegen')");
            }
            connection.commit();
            try (ExtendedPreparedStatement select = connection.prepareStatement("SELECT id FROM location WHERE id = 4",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                 ExtendedResultSet resultSet = select.executeQuery()) {
                assertTrue(resultSet.next());
                resultSet.deleteRow();
            }
            connection.commit();
        }
        // A plain connection outside the pool sees only committed data, which proves the delete
        // was committed.
        try (Connection connection = MariaDbServer.get().connect("pool"); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT id FROM location WHERE id = 4")) {
            assertFalse(resultSet.next());
        }
    }
}
