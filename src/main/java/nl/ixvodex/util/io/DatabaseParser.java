/*
 * A Parser whose parse step works against a JDBC connection and a header.
 */
package nl.ixvodex.util.io;

import java.sql.Connection;

public interface DatabaseParser<H> extends Parser<H> {
    void parse(Connection conn, H header) throws Exception;
}
