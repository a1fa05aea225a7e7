/*
 * Builds small MariaDB schemas and checks that getTableGroups splits tables into groups linked by
 * foreign keys, with parents ordered before children. When two tables reference each other, it
 * must fail with "Illegal cycle".
 */
package nl.ixvodex.util.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DatabaseTableDependenciesAnalyserTest {
    @Test(timeout = 60000)
    public void groupsParentsFirstAndReportsCycle() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        // reading refers to gauge and gauge refers to basin, which forms one chain, while unit
        // stands alone. The input order is deliberately mixed.
        server.createDatabase("dependencies",
                "CREATE TABLE basin (id INT PRIMARY KEY)",
                "CREATE TABLE gauge (id INT PRIMARY KEY, basin_id INT, FOREIGN KEY (basin_id) REFERENCES basin (id))",
                "CREATE TABLE reading (gauge_id INT, FOREIGN KEY (gauge_id) REFERENCES gauge (id))",
                "CREATE TABLE unit (id INT PRIMARY KEY)");
        try (DefaultExtendedDataSource dataSource = server.newDataSource("dependencies", 2)) {
            final String[][] groups = DatabaseTableDependenciesAnalyser.getTableGroups(dataSource, new String[]{"reading", "unit", "gauge", "basin"});
            // The lone table forms the first group, and the chain comes out in parent order.
            assertArrayEquals(new String[][]{{"unit"}, {"basin", "gauge", "reading"}}, groups);
        }

        // a can only get its key to b through ALTER TABLE, once b exists.
        server.createDatabase("cycle",
                "CREATE TABLE a (id INT PRIMARY KEY, b_id INT)",
                "CREATE TABLE b (id INT PRIMARY KEY, a_id INT, FOREIGN KEY (a_id) REFERENCES a (id))",
                "ALTER TABLE a ADD FOREIGN KEY (b_id) REFERENCES b (id)");
        try (DefaultExtendedDataSource dataSource = server.newDataSource("cycle", 2)) {
            DatabaseTableDependenciesAnalyser.getTableGroups(dataSource, new String[]{"a", "b"});
            fail();
        } catch (final RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Illegal cycle"));
        }
    }

    @Test(timeout = 60000)
    public void ordersLongChainParentsFirst() throws Exception {
        // one-letter names fix the hash order in which the group starts, here one that needs six swap passes
        final MariaDbServer server = MariaDbServer.get();
        // h is the root, c and e refer to h, and then d→c, f→d, b→f, g→b and a→g. In the expected
        // order each table follows the one it references, and e lands after f.
        server.createDatabase("chain", "CREATE TABLE h (id INT PRIMARY KEY)",
                "CREATE TABLE c (id INT PRIMARY KEY, h_id INT, FOREIGN KEY (h_id) REFERENCES h (id))",
                "CREATE TABLE e (h_id INT, FOREIGN KEY (h_id) REFERENCES h (id))",
                "CREATE TABLE d (id INT PRIMARY KEY, c_id INT, FOREIGN KEY (c_id) REFERENCES c (id))",
                "CREATE TABLE f (id INT PRIMARY KEY, d_id INT, FOREIGN KEY (d_id) REFERENCES d (id))",
                "CREATE TABLE b (id INT PRIMARY KEY, f_id INT, FOREIGN KEY (f_id) REFERENCES f (id))",
                "CREATE TABLE g (id INT PRIMARY KEY, b_id INT, FOREIGN KEY (b_id) REFERENCES b (id))",
                "CREATE TABLE a (g_id INT, FOREIGN KEY (g_id) REFERENCES g (id))");
        try (DefaultExtendedDataSource dataSource = server.newDataSource("chain", 2)) {
            final String[][] groups = DatabaseTableDependenciesAnalyser.getTableGroups(dataSource, new String[]{"a", "b", "c", "d", "e", "f", "g", "h"});
            assertArrayEquals(new String[][]{{"h", "c", "d", "f", "e", "b", "g", "a"}}, groups);
        }
    }
}
