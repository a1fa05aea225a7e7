/*
 * Creates two tables in one database, has SqlScriptWriter write CREATE TABLE statements for them
 * from a connection, then runs that script with SqlScript on an empty database. The two databases
 * are compared through describe, so the written types and sizes must rebuild columns that match
 * the source in name, type, display size and order.
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class SqlScriptWriterTest {
    @Test(timeout = 60000)
    public void writtenTablesRunOnEmptyDatabase() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("ddl_src",
                "CREATE TABLE gauge (id INT PRIMARY KEY, name VARCHAR(20))",
                "CREATE TABLE reading (gauge_id INT, time DATETIME, value DOUBLE, count BIGINT)");
        server.createDatabase("ddl_dst");
        final StringWriter ddl = new StringWriter();
        // Closing the writer at the end of this block comes before ddl.toString() is read below.
        try (Connection connection = server.connect("ddl_src"); SqlScriptWriter writer = new SqlScriptWriter(ddl)) {
            writer.writeCreateTables(connection);
        }
        try (Connection connection = server.connect("ddl_dst")) {
            new SqlScript(new StringReader(ddl.toString()), "ddl.sql").execute(connection, "MariaDB", new HashSet<>());
        }
        // Lists are compared in order, so column order must match as well as each column's type
        // and size.
        assertEquals(describe("ddl_src"), describe("ddl_dst"));
    }

    /**
     * Returns one "table.column TYPE size" entry for each column of gauge and then reading; WHERE
     * 1 = 2 returns no rows but still yields the column metadata.
     */
    private static List<String> describe(final String database) throws Exception {
        final List<String> res = new ArrayList<>();
        try (Connection connection = MariaDbServer.get().connect(database); Statement statement = connection.createStatement()) {
            for (final String table : new String[]{"gauge", "reading"}) {
                try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + table + " WHERE 1 = 2")) {
                    final ResultSetMetaData metaData = resultSet.getMetaData();
                    for (int i = 1; i <= metaData.getColumnCount(); i++)
                        res.add(table + '.' + metaData.getColumnName(i) + ' ' + metaData.getColumnTypeName(i) + ' ' + metaData.getColumnDisplaySize(i));
                }
            }
        }
        return res;
    }
}
