/*
 * A DataSource that hands out ExtendedConnection objects and adds pool control, maintenance,
 * capability queries and statistics. Connections can be requested on behalf of a given thread, and
 * a number of connections can be set aside for the current thread and released again. It holds
 * settable SqlPreprocessor and ExecuteUpdateListener objects, along with database capability
 * flags, size limits and byte, query and timing counters. Only tableOrViewExists has a body here,
 * and it is built from the two existence checks.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.TimeZone;

import javax.sql.DataSource;

import nl.ixvodex.util.Period;

public interface ExtendedDataSource extends DataSource, AutoCloseable {
  @Override
  ExtendedConnection getConnection() throws SQLException;

  ExtendedConnection getConnection(Thread requestingThread) throws SQLException;

  void allocateConnectionsToCurrentThread(int connectionCount) throws SQLException;

  void deallocateConnectionsFromCurrentThread();

  @Override
  void close() throws SQLException;

  void dropAll() throws SQLException;

  boolean isReusingDiskSpaceDeletedRows();

  void repairCompactAndDefrag() throws SQLException;

  double getRepairCompactAndDefragProgress();

  boolean isRepairCompactAndDefragRunning();

  long getSize() throws SQLException;

  long getMaxSize() throws SQLException;

  void setSqlPreprocessor(SqlPreprocessor sqlPreprocessor);

  String getDatabaseTypeName();

  SqlPreprocessor getSqlPreprocessor();

  ExecuteUpdateListener getExecuteUpdateListener();

  void setExecuteUpdateListener(ExecuteUpdateListener executeUpdateListener);

  boolean isBlobSupported();

  boolean isBlobHandleSupported();

  long getBlobSize(long blobHandle) throws SQLException;

  InputStream getBlobInputStream(long blobHandle) throws SQLException;

  TimeZone getTimeZone();
  Period getSupportedTimeStampPeriod();

  String getUrl();

  int getOpenConnectionCount();

  long getOldestOpenConnectionCreationTime();

  int getConnectionCount();

  boolean isEmbedded();

  boolean isBlobInline();

  boolean isReadOnly();

  String getTypeName();

  String getDatabaseProductVersion();

  boolean isRowIdKeywordSupported();

  int getIssuedConnectionCount();

  boolean isIndexAvailable(String tableName, String indexName, boolean isUnique) throws SQLException;

  String[] getPrimaryKey(String tableName) throws SQLException;

  boolean tableExists(String tableName) throws SQLException;

  boolean viewExists(String viewName) throws SQLException;

  /**
   * Tables are checked first, and views are looked up only when no table matched, so a name found
   * as a table costs a single lookup.
   */
  default boolean tableOrViewExists(String name) throws SQLException {
    return tableExists(name) || viewExists(name);
  }

  ServerConnectionInfos getServerConnectionsInfos() throws SQLException;

  double getAverageBytesPerSecondSince(long nanotimeCreated);

  void resetAverageBytesPerSecond();

  long getConnectionAcquireNanos();

  long getTotalByteReadCount();

  long getTotalQueryNanos();

  long getTotalQueryCount();

  long getTotalQueryRowCount();

  long getLogQueryMinimalExecutionMillis();

  void setLogQueryMinimalExecutionMillis(long logQueryMinimalExecutionMillis);

  void logInfo();
}
