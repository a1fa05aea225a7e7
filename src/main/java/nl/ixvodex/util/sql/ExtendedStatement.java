/*
 * Narrows the JDBC statement so executeQuery and getConnection return the extended types, and
 * close declares no checked exception.
 */
package nl.ixvodex.util.sql;

import java.sql.SQLException;
import java.sql.Statement;

public interface ExtendedStatement extends Statement {
    ExtendedResultSet executeQuery(String sql) throws SQLException;

    String getSql();

    ExtendedConnection getConnection();

    void close();
}
