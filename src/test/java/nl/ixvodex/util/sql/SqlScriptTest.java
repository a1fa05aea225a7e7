/*
 * Runs SqlScript text that mixes plain statements with # directives against MariaDB databases. It
 * checks which statements each directive lets through and which table names are collected. It also
 * checks that a failing statement stops the script and that the error message ends with that
 * statement. A table created earlier in the same script counts for a later #ifTableExists.
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SqlScriptTest {
    /**
     * The second CREATE TABLE gauge has to be skipped under #skipCreateExistingTables, and the
     * repeated #ifColumnMissing block may add km only once; either statement would fail on MariaDB
     * if it ran, and that would stop the script.
     */
    private static final String SCRIPT = String.join("\n",
            "#skipCreateExistingTables",
            "-- gauges",
            "CREATE TABLE gauge (",
            "    id INT PRIMARY KEY,",
            "    name VARCHAR(20)",
            ");",
            "",
            "CREATE TABLE gauge (id INT PRIMARY KEY) -- exists, skipped",
            "",
            "#ifTableExists gauge",
            "INSERT INTO gauge (id, name) VALUES (1, 'Lobith')",
            "#endIf",
            "#ifColumnMissing gauge km",
            "ALTER TABLE gauge ADD km INT",
            "#endIf",
            "#ifColumnMissing gauge km",
            "ALTER TABLE gauge ADD km INT",
            "#endIf",
            "#ifDatabaseType Oracle",
            "CREATE TABLE oracle_only (id INT)",
            "#endIf",
            "#ifDatabaseType MariaDB",
            "UPDATE gauge SET km = 862",
            "#endIf");

    @Test(timeout = 60000)
    public void directivesChooseStatementsAndFailureStops() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("script");
        try (DefaultExtendedDataSource dataSource = server.newDataSource("script", 1)) {
            final Set<String> tableNames = new HashSet<>();
            new SqlScript(new StringReader(SCRIPT), "gauge.sql").execute(dataSource, "MariaDB", tableNames);
            // Only GAUGE is collected, in upper case, because the oracle_only block is not run for
            // the MariaDB type.
            assertEquals(1, tableNames.size());
            assertTrue(tableNames.contains("GAUGE"));
            assertFalse(SqlUtils.tableOrViewExists(dataSource, "oracle_only"));
            // "Lobith 862" shows that the INSERT under #ifTableExists ran, km was added, and the
            // UPDATE in the MariaDB block ran.
            assertEquals("Lobith 862", SqlUtils.executeFunction(dataSource, "SELECT CONCAT(name, ' ', km) FROM gauge"));

            final String failing = "INSERT INTO gauge (id, name) VALUES (1, 'Lobith')";
            try {
                // The first INSERT repeats primary key 1 and fails, so the Kampen row is never
                // inserted and the count below stays 1.
                new SqlScript(new StringReader(failing + "\n\nINSERT INTO gauge (id, name) VALUES (2, 'Kampen')"), "more.sql")
                        .execute(dataSource, "MariaDB", tableNames);
                fail();
            } catch (final SQLException e) {
                // The message ends with a colon followed by the exact failing statement text.
                assertTrue(e.getMessage(), e.getMessage().endsWith(':' + failing));
            }
            assertEquals(1L, SqlUtils.executeFunction(dataSource, "SELECT COUNT(1) FROM gauge"));
        }
    }

    @Test(timeout = 60000)
    public void createdTableCountsForElseBranch() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("script_else");
        try (DefaultExtendedDataSource dataSource = server.newDataSource("script_else", 1)) {
            // basin is created by the script's own first statement, so #ifTableExists takes the
            // first branch, the #else branch is skipped, and only id 1 is inserted.
            final String script = String.join("\n", "CREATE TABLE basin (id INT)", "", "#ifTableExists basin",
                    "INSERT INTO basin VALUES (1)", "#else", "INSERT INTO basin VALUES (2)", "#endIf");
            new SqlScript(new StringReader(script), "basin.sql").execute(dataSource, "MariaDB", new HashSet<>());
            assertEquals(1, SqlUtils.executeFunction(dataSource, "SELECT id FROM basin"));
        }
    }
}
