/*
 * Provides one stateless Statement that refuses every operation except the closed-state check and
 * close. All other methods throw a new SQLException with the message "Statement is closed", while
 * isClosed reports true and close returns without effect. It implements only Statement, so it can
 * fill a Statement-typed field but cannot be assigned where a PreparedStatement is required.
 */
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Final with a private constructor, so INSTANCE is the only object of this type that code outside
 * the class can obtain, and an identity comparison against it is reliable.
 */
public final class ClosedStatement implements Statement
{
    /**
     * Built once when the class initialises and shared by all users; it has no fields, so
     * concurrent callers have nothing to race on.
     */
    public static final ClosedStatement INSTANCE = new ClosedStatement();

    /**
     * Private so that no second instance can be created from outside; there is nothing to set up.
     */
    private ClosedStatement()
    {
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    /**
     * Returns a constant and declares no exception, so code holding a ClosedStatement reference
     * can check the state without a try block.
     */
    @Override
    public boolean isClosed()
    {
        return true;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    /**
     * Throws like the rest even though nothing can be executing, so a cancel from another thread
     * fails rather than passing as a no-op.
     */
    @Override
    public void cancel() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void clearBatch() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    /**
     * A repeated close does nothing, so try-with-resources and finally blocks that close this
     * object raise no second failure.
     */
    @Override
    public void close()
    {
        // already closed
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    /**
     * Every execute variant throws before the SQL text is looked at, so a null or malformed string
     * gets the same closed message and never reaches a database.
     */
    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    /**
     * Throws rather than returning null because no Connection is associated with this object.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    /**
     * unwrap and isWrapperFor both throw for any interface, including Statement itself, instead of
     * returning this object or false.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new SQLException("Statement is closed");
    }
}
