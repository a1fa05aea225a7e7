package nl.ixvodex.util.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DatabaseTableDependenciesAnalyserTest {
    @Test(timeout = 60000)
    public void groupsParentsFirstAndReportsCycle() throws Exception {
        final MariaDbServer server = MariaDbServer.get();
        server.createDatabase("dependencies",
                "CREATE TABLE basin (id INT PRIMARY KEY)",
                "CREATE TABLE gauge (id INT PRIMARY KEY, basin_id INT, FOREIGN KEY (basin_id) REFERENCES basin (id))",
                "CREATE TABLE reading (gauge_id INT, FOREIGN KEY (gauge_id) REFERENCES gauge (id))",
                "CREATE TABLE unit (id INT PRIMARY KEY)");
        try (DefaultExtendedDataSource dataSource = server.newDataSource("dependencies", 2)) {
            final String[][] groups = DatabaseTableDependenciesAnalyser.getTableGroups(dataSource, new String[]{"reading", "unit", "gauge", "basin"});
            assertArrayEquals(new String[][]{{"unit"}, {"basin", "gauge", "reading"}}, groups);
        }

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
}
