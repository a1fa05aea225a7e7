/*
 * Narrows java.sql.Connection so the statement factories return the extended statement types. It
 * adds access to the wrapped driver connection, the owning data source, the creation time and blob
 * lookups by handle. close is redeclared without throws SQLException, so callers need no checked
 * handling.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

public interface ExtendedConnection extends Connection {
  Connection getNativeConnection();

  @Override  ExtendedPreparedStatement prepareStatement(String sql) throws SQLException;
  @Override  ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;
  @Override  ExtendedStatement createStatement() throws SQLException;
  @Override  ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException;
  @Override  ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;
  long getBlobSize(long blobHandle) throws SQLException;
  InputStream getBlobInputStream(long blobHandle) throws SQLException;

  ExtendedDataSource getDataSource();
  long getCreationTime();
  @Override  void close();
}
