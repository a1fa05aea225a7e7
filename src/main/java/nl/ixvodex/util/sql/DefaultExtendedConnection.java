/*
 * Wraps one pooled native JDBC connection, hands out statements from a per-connection cache and
 * tracks transaction state locally. Each statement factory builds a StatementKey and goes through
 * getExtendedStatement, which either reuses a free prepared statement with an equal key or creates
 * a new one, and records it as issued. poolStatement takes a statement back into the free map kept
 * on the NativeConnection. commit, rollback and close read and reset the insertOrUpdateExecuted
 * and executionInProgress flags, which afterInsertOrUpdate, beforeExecute and afterExecute set
 * during execution. Most remaining Connection methods pass straight through to the native
 * connection.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.log4j.Logger;

public class DefaultExtendedConnection implements ExtendedConnection {
  private static final Logger log = Logger.getLogger(DefaultExtendedConnection.class);

  /**
   * Call stack stored by setStackTrace; this class only keeps it and returns it.
   */
  private StackTraceElement[] stackTrace = null;
  /**
   * The physical connection plus state shared on it, such as the free statement map and the dead
   * flag; close treats NativeConnection.CLOSED as meaning there is nothing left to release.
   */
  protected NativeConnection nativeConnection = null;
  // Keep track of whether the user has executed a SQL statement before a commit/rollback has been
  // performed
  private boolean insertOrUpdateExecuted = false;

  /**
   * Set by beforeExecute and cleared by afterExecute, commit and rollback; when it is still true,
   * close rolls back even if no insert or update was flagged.
   */
  private boolean executionInProgress = false;
  /**
   * Creation time for an embedded data source is taken when this wrapper is constructed; otherwise
   * it is the native connection's startTransactionTime at that moment.
   */
  private final long creationTime;
  /**
   * Statements handed out and not yet pooled, so close can reach them; every add, remove and
   * iteration synchronizes on the list itself.
   */
  private final List<DefaultExtendedStatement> issuedStatements = new LinkedList<>();
  private final DefaultExtendedDataSource dataSource;
  /**
   * Starts at Long.MIN_VALUE and is replaced by the value ThreadUtils.checkInterrupted returns on
   * each call.
   */
  private long lastCheckInterruptedNanoTime = Long.MIN_VALUE;

  /**
   * Takes back a statement the caller is done with. A key with null SQL marks a plain statement,
   * which getExtendedStatement never looks up, so it is closed permanently instead of cached. A
   * prepared statement is put into the free map under its key; if an equal key already held a free
   * statement, that displaced one is closed permanently, so each key keeps at most one free
   * statement.
   */
  protected final void poolStatement(final DefaultExtendedStatement statement) {
    synchronized (issuedStatements) {
      // Removing it from the issued list first keeps close from permanently closing a statement
      // that now sits in the free map.
      issuedStatements.remove(statement);
    }

    if (statement.getKey().getSql() == null) statement.closePermanent();
    else {
      final DefaultExtendedStatement s;
      // Locks the free map itself, the same lock getExtendedStatement uses when it takes
      // statements out.
      synchronized (nativeConnection.freePreparedStatements) {
        s = nativeConnection.freePreparedStatements.put(statement.getKey(), statement);
      }
      // The displaced statement is closed after the lock is released, so other threads are not
      // held up by the close.
      if (s != null) s.closePermanent();
    }
  }

  /**
   * A null dataSource is rejected at once because close, commit and the statement factories all
   * depend on it; nc is not checked here.
   */
  protected DefaultExtendedConnection(DefaultExtendedDataSource dataSource, NativeConnection nc) {
    if (dataSource == null) throw new IllegalArgumentException("dataSource == null");
    this.dataSource = dataSource;
    this.nativeConnection = nc;
    this.creationTime = dataSource.isEmbedded()
                        ? System.currentTimeMillis()
                        : nc.startTransactionTime;
  }

  /**
   * Null-SQL keys always get a fresh statement. Otherwise a free statement with an equal key is
   * taken out of the native connection's map and reopened, and a new one is created only if none
   * is free. The result is bound to this wrapper and registered as issued. When the data source
   * asks for unclosed-statement logging, the statement is also given the caller's stack trace.
   */
  private DefaultExtendedStatement getExtendedStatement(final StatementKey key) throws SQLException {
    DefaultExtendedStatement res;
    if (key.sql == null) res = createExtendedStatement(key);
    else {
      synchronized (nativeConnection.freePreparedStatements) {
        // remove rather than get, so two callers can never both receive the same cached statement.
        res = nativeConnection.freePreparedStatements.remove(key);
      }
      if (res == null) res = createExtendedStatement(key);
      else res.reopen();
    }
    // The free map belongs to the native connection, so a reused statement may have been pooled
    // through an earlier wrapper; its back-reference is therefore set on every hand-out.
    res.connection = this;
    // Checked only when assertions are enabled: the statement must run on this wrapper's physical
    // connection.
    assert nativeConnection.connection == res.nativeStatement.getConnection();

    synchronized (issuedStatements) {
      issuedStatements.add(res);
    }
    if (dataSource.logUnclosedConnectionStackTrace) {
      res.setStackTrace(Thread.currentThread().getStackTrace());
    }

    assert !res.isClosed();
    return res;
  }

  /**
   * Marks pending work, so a later commit reaches the database and close rolls back if no commit
   * happens.
   */
  protected void afterInsertOrUpdate() {
    insertOrUpdateExecuted = true;
  }

  /**
   * Factory hook that lets subclasses return their own statement type; getExtendedStatement calls
   * it whenever no cached statement is used.
   */
  protected DefaultExtendedStatement createExtendedStatement(StatementKey key) throws SQLException {
    return new DefaultExtendedStatement(this, key);
  }

  @Override
  public Connection getNativeConnection() {
    return nativeConnection.connection;
  }

  @Override
  public int getHoldability() throws SQLException {
    return nativeConnection.connection.getHoldability();
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    return nativeConnection.connection.getTransactionIsolation();
  }

  @Override
  public void clearWarnings() throws SQLException {
    nativeConnection.connection.clearWarnings();
  }

  /**
   * Runs in a fixed order: log leftover statements, close them, roll back pending work, then, in
   * the finally block, always return the connection to the data source, even when an earlier step
   * throws.
   */
  @Override
  public void close() {
    if (nativeConnection == NativeConnection.CLOSED) return;

    try {
      logErrorsForUnclosedStatements();
      synchronized (issuedStatements) {
        // Leftover statements are closed permanently rather than pooled, so statements a caller
        // never closed are not reused.
        for (DefaultExtendedStatement statement : issuedStatements) statement.closePermanent();
        issuedStatements.clear();
      }

      // A rollback is issued only when work is flagged or a statement was still running; a
      // connection that was only read from is handed back without a database round trip.
      if (insertOrUpdateExecuted || executionInProgress) {
        try {
          rollback();
        } catch (SQLException ignored) {
          // a failing rollback must not prevent the connection from being closed
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      dataSource.closeConnection(this);
    }
  }

  /**
   * Writes one error line per statement still in the issued list, with that statement's recorded
   * call stack when one exists.
   */
  protected void logErrorsForUnclosedStatements() {
    if (issuedStatements.isEmpty()) return;
    synchronized (issuedStatements) {
      for (final DefaultExtendedStatement statement : issuedStatements) {
        // A statement without a recorded stack (logging of stack traces off) is reported with an
        // empty trace; otherwise each frame goes on its own "at" line.
        final String stackTrace = statement.getStackTrace() == null
                                  ? ""
                                  : ("\nat " + TextUtils.join(statement.getStackTrace(), "\n  at "));
        log.error("JDBC Statement is not closed " + statement + ' ' + stackTrace);
      }
    }
  }

  /**
   * Returns without touching the database when nothing was flagged. A SQLRecoverableException
   * marks the native connection dead, so later commits and rollbacks fail fast. Other
   * SQLExceptions are rethrown as they are, and any other exception is wrapped in a SQLException.
   */
  @Override
  public void commit() throws SQLException {
    if (!insertOrUpdateExecuted) return;
    if (nativeConnection.dead) throw new SQLRecoverableException();
    try {
      final long time = System.currentTimeMillis();
      // Flags and the transaction start time are reset before the driver commit, so they are
      // already cleared if that commit throws.
      insertOrUpdateExecuted = false;
      nativeConnection.commitOccurredLocallyOnOtherConnection = false;
      nativeConnection.startTransactionTime = time;
      executionInProgress = false;
      // With auto-commit on, the driver has already committed each statement, so only a
      // manual-commit connection is committed here.
      if (!getAutoCommit()) nativeConnection.connection.commit();
      dataSource.afterCommit(this);
    } catch (final SQLRecoverableException e) {
      markDead();
      throw e;
    } catch (final SQLException e) {
      throw e;
    } catch (final Exception e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  @Override
  public void rollback() throws SQLException {
    // Flags are cleared before the dead check, so even a rollback that throws leaves close with no
    // pending work to roll back again.
    insertOrUpdateExecuted = false;
    nativeConnection.commitOccurredLocallyOnOtherConnection = false;
    executionInProgress = false;
    if (nativeConnection.dead) throw new SQLRecoverableException();

    try {
      // The time is read before the driver rollback but stored only after it succeeds.
      final long time = System.currentTimeMillis();
      if (!getAutoCommit()) nativeConnection.connection.rollback();
      nativeConnection.startTransactionTime = time;
    } catch (final SQLRecoverableException e) {
      // Has the same effect as markDead: commit and rollback will then throw
      // SQLRecoverableException without calling the driver.
      nativeConnection.dead = true;
      throw e;
    } catch (final SQLException e) {
      throw e;
    } catch (final Exception e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    return nativeConnection.connection.getAutoCommit();
  }

  @Override
  public boolean isClosed() throws SQLException {
    return nativeConnection.connection.isClosed();
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    return nativeConnection.connection.isReadOnly();
  }

  @Override
  public void setHoldability(final int holdability) throws SQLException {
  }

  @Override
  public void setTransactionIsolation(final int level) throws SQLException {
    nativeConnection.connection.setTransactionIsolation(level);
  }

  @Override
  public void setAutoCommit(final boolean autoCommit) throws SQLException {
  }

  @Override
  public void setReadOnly(final boolean readOnly) throws SQLException {
    nativeConnection.connection.setReadOnly(readOnly);
  }

  @Override
  public String getCatalog() throws SQLException {
    return nativeConnection.connection.getCatalog();
  }

  @Override
  public void setCatalog(final String catalog) throws SQLException {
    nativeConnection.connection.setCatalog(catalog);
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    return nativeConnection.connection.getMetaData();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    return nativeConnection.connection.getWarnings();
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    return nativeConnection.connection.setSavepoint();
  }

  @Override
  public void releaseSavepoint(final Savepoint savepoint) throws SQLException {
    nativeConnection.connection.releaseSavepoint(savepoint);
  }

  @Override
  public void rollback(final Savepoint savepoint) throws SQLException {
    nativeConnection.connection.rollback(savepoint);
  }

  @Override
  public ExtendedStatement createStatement() throws SQLException {
    // Keys with null SQL are never cached, so each plain statement is created fresh; -1 and null
    // fill the key fields this overload does not take.
    return getExtendedStatement(new StatementKey(0,null,-1,-1,-1,-1,null,null));
  }

  @Override
  public ExtendedStatement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
    return getExtendedStatement(new StatementKey(1,
                                                 null,
                                                 resultSetType,
                                                 resultSetConcurrency,
                                                 -1,
                                                 -1,
                                                 null,
                                                 null));
  }

  @Override
  public long getBlobSize(final long blobHandle) throws SQLException {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public InputStream getBlobInputStream(final long blobHandle) throws SQLException {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public ExtendedStatement createStatement(final int resultSetType,
                                           final int resultSetConcurrency,
                                           final int resultSetHoldability) throws SQLException {
    return getExtendedStatement(new StatementKey(2,null,resultSetType,resultSetConcurrency,resultSetHoldability,-1,null,null));

  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    return nativeConnection.connection.getTypeMap();
  }

  @Override
  public void setTypeMap(final Map<String, Class<?>> map) throws SQLException {
    nativeConnection.connection.setTypeMap(map);
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    // The SQL goes through the data source's preprocessor before it reaches the driver.
    sql = dataSource.getSqlPreprocessor().process(sql);
    return nativeConnection.connection.nativeSQL(sql);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    // Callable statements come straight from the driver: they are not cached or put on the issued
    // list, so close does not close them.
    sql = dataSource.getSqlPreprocessor().process(sql);
    return nativeConnection.connection.prepareCall(sql);
  }

  @Override
  public CallableStatement prepareCall(String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
    sql = dataSource.getSqlPreprocessor().process(sql);
    return nativeConnection.connection.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  @Override
  public CallableStatement prepareCall(String sql,
                                       final int resultSetType,
                                       final int resultSetConcurrency,
                                       final int resultSetHoldability) throws SQLException {
    sql = dataSource.getSqlPreprocessor().process(sql);
    return nativeConnection.connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public DefaultExtendedStatement prepareStatement(final String sql) throws SQLException {
    // Cached by key. For example, after a statement for "SELECT 1" has been pooled, a second
    // prepareStatement("SELECT 1") removes it from the free map and reopens it instead of
    // preparing it again.
    return getExtendedStatement(new StatementKey(0, sql,-1,-1,-1,-1,null,null));
  }

  @Override
  public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
    return getExtendedStatement(new StatementKey(1, sql,-1,-1,-1,autoGeneratedKeys,null,null));
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(final String sql,
                                                    final int resultSetType,
                                                    final int resultSetConcurrency) throws SQLException {
    return getExtendedStatement(new StatementKey(2, sql,resultSetType,resultSetConcurrency,-1,-1,null,null));
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(final String sql,
                                                    final int resultSetType,
                                                    final int resultSetConcurrency,
                                                    final int resultSetHoldability) throws SQLException {
    return getExtendedStatement(new StatementKey(3, sql,resultSetType,resultSetConcurrency,resultSetHoldability,-1,null,null));
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
    return getExtendedStatement(new StatementKey(4, sql,-1,-1,-1,-1,columnIndexes,null));
  }

  @Override
  public Savepoint setSavepoint(final String name) throws SQLException {
    return nativeConnection.connection.setSavepoint(name);
  }

  @Override
  public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
    return getExtendedStatement(new StatementKey(5, sql,-1,-1,-1,-1,null,columnNames));
  }

  @Override
  public Clob createClob() throws SQLException {
    return nativeConnection.connection.createClob();
  }

  @Override
  public Blob createBlob() throws SQLException {
    return nativeConnection.connection.createBlob();
  }

  @Override
  public NClob createNClob() throws SQLException {
    return nativeConnection.connection.createNClob();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    return nativeConnection.connection.createSQLXML();
  }

  @Override
  public boolean isValid(final int timeout) throws SQLException {
    return nativeConnection.connection.isValid(timeout);
  }

  @Override
  public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
    nativeConnection.connection.setClientInfo(name, value);
  }

  @Override
  public void setClientInfo(final Properties properties) throws SQLClientInfoException {
    nativeConnection.connection.setClientInfo(properties);
  }

  @Override
  public String getClientInfo(final String name) throws SQLException {
    return nativeConnection.connection.getClientInfo(name);
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    return nativeConnection.connection.getClientInfo();
  }

  @Override
  public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException {
    return nativeConnection.connection.createArrayOf(typeName, elements);
  }

  @Override
  public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException {
    return nativeConnection.connection.createStruct(typeName, attributes);
  }

  @Override
  public <T> T unwrap(final Class<T> iface) throws SQLException {
    return nativeConnection.connection.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
    return nativeConnection.connection.isWrapperFor(iface);
  }

  @Override
  public DefaultExtendedDataSource getDataSource() {
    return dataSource;
  }

  @Override
  public long getCreationTime() {
    return creationTime;
  }

  @Override
  public void setSchema(final String schema) throws SQLException {
    nativeConnection.connection.setSchema(schema);
  }

  @Override
  public String getSchema() throws SQLException {
    return nativeConnection.connection.getSchema();
  }

  @Override
  public void abort(final Executor executor) throws SQLException {
    nativeConnection.connection.abort(executor);
  }

  @Override
  public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException {
    nativeConnection.connection.setNetworkTimeout(executor, milliseconds);
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    return (int) nativeConnection.queryTimeoutMillis;
  }

  public StackTraceElement[] getStackTrace() {
    return stackTrace;
  }

  public void setStackTrace(final StackTraceElement[] stackTrace) {
    this.stackTrace = stackTrace;
  }

  @Override
  public String toString() {
    return dataSource.toString();
  }

  /**
   * Records the start time and running statement on the native connection, where the time is
   * stored through a set call on a shared holder.
   */
  public void beforeExecute(final DefaultExtendedStatement statement) {
    executionInProgress = true;
    nativeConnection.startRunningTime.set(System.currentTimeMillis());
    nativeConnection.runningStatement = statement;
  }

  /**
   * A finished execution also refreshes testedTime for a non-embedded data source; the stop time
   * and clearing of the running statement happen in every case.
   */
  public void afterExecute() {
    executionInProgress = false;
    final long currentTimeMillis = System.currentTimeMillis();
    if (!dataSource.isEmbedded()) nativeConnection.testedTime.set(currentTimeMillis);
    nativeConnection.stopRunningTime.set(currentTimeMillis);
    nativeConnection.runningStatement = null;
  }

  /**
   * After this, commit and rollback throw SQLRecoverableException instead of calling the driver.
   */
  public void markDead() {
    nativeConnection.dead = true;
  }

  public boolean isDead() {
    return nativeConnection.dead;
  }

  /**
   * ThreadUtils receives the previous check time and returns the one to store for the next call.
   */
  public void checkInterrupted() {
    lastCheckInterruptedNanoTime = ThreadUtils.checkInterrupted(lastCheckInterruptedNanoTime);
  }

  public long getLastCheckInterruptedNanoTime() {
    return lastCheckInterruptedNanoTime;
  }
}
