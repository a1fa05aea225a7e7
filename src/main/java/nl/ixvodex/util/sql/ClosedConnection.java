/*
 * Stands in for a connection that cannot be used. Calls that ask about or end the connection
 * answer as a closed connection would, and calls that need a live connection fail at once. The
 * class is final, its constructor is private and no method reads or changes state, so INSTANCE is
 * the only object there is. Code that holds it can test for it with isClosed or isValid before
 * calling anything else, or compare against INSTANCE by identity.
 */
package nl.ixvodex.util.sql;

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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection counterpart of ClosedStatement, always in the closed state. It marks a pool slot
 * that is not connected. isClosed gives true, isValid false, and close and abort do nothing.
 * Every other method throws an SQLException reading "Connection is closed". It has no fields, so
 * the shared instance behaves the same for every caller and thread.
 */
public final class ClosedConnection implements Connection {
    /**
     * Created once when the class is loaded; since nothing in it can change, one object can be
     * handed out without copying or locking.
     */
    public static final ClosedConnection INSTANCE = new ClosedConnection();

    /**
     * Private so that no second object exists, which keeps an identity check against INSTANCE
     * reliable.
     */
    private ClosedConnection() {
    }

    /**
     * Every statement factory throws an SQLException built from the message alone, so its SQL
     * state is null and its vendor code zero; callers can tell this case apart only by the message
     * or by checking isClosed first.
     */
    @Override
    public Statement createStatement() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public PreparedStatement prepareStatement(final String sql) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public CallableStatement prepareCall(final String sql) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public String nativeSQL(final String sql) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    /**
     * Transaction calls throw rather than doing nothing, so work aimed at this placeholder is
     * never reported as committed or rolled back.
     */
    @Override
    public void commit() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void rollback() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    /**
     * JDBC treats closing an already closed connection as a no-op, so this does nothing and
     * declares no exception; callers can close it without first checking what kind of connection
     * they hold.
     */
    @Override
    public void close() {
        // already closed
    }

    /**
     * Along with isValid, the only query that returns a value instead of throwing, which makes it
     * the check to use before the throwing methods.
     */
    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void setReadOnly(final boolean readOnly) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void setCatalog(final String catalog) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public String getCatalog() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void setTransactionIsolation(final int level) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    /**
     * Throws instead of returning null, so code that reads warnings after using a connection has
     * to handle this object the way it would any closed connection.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void setTypeMap(final Map<String, Class<?>> map) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void setHoldability(final int holdability) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Savepoint setSavepoint(final String name) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void rollback(final Savepoint savepoint) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void releaseSavepoint(final Savepoint savepoint) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    /**
     * The timeout is not read; false comes back at once because there is no server to ask.
     */
    @Override
    public boolean isValid(final int timeout) {
        return false;
    }

    /**
     * The Connection interface allows these two methods to throw only SQLClientInfoException, so
     * that subtype is used; null is passed for the map of failed properties, so no status per
     * property is given.
     */
    @Override
    public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
        throw new SQLClientInfoException("Connection is closed", null);
    }

    @Override
    public void setClientInfo(final Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException("Connection is closed", null);
    }

    @Override
    public String getClientInfo(final String name) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public void setSchema(final String schema) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public String getSchema() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    /**
     * JDBC defines abort on a closed connection as a no-op, so the executor is never used and
     * nothing happens.
     */
    @Override
    public void abort(final Executor executor) {
        // already closed
    }

    @Override
    public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLException("Connection is closed");
    }

    /**
     * The wrapper queries throw as well, so unwrap and isWrapperFor cannot be used to look for an
     * underlying driver connection through this object.
     */
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        throw new SQLException("Connection is closed");
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        throw new SQLException("Connection is closed");
    }
}
