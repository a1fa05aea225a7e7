/*
 * Provides one stateless PreparedStatement whose operations all fail, except the two that report
 * or end its closed state. Every method other than isClosed and close throws a new SQLException
 * with the text "PreparedStatement is closed". isClosed answers true and close does nothing. The
 * object holds no fields besides the shared INSTANCE, so one copy can be handed to any number of
 * callers and threads without coordination. Holding it in a variable instead of null makes later
 * use of that variable fail with a checked SQLException rather than a NullPointerException.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The class is final and its only constructor is private, so it cannot be subclassed or created
 * elsewhere; a reference can be compared against INSTANCE with == to detect this closed state.
 */
public final class ClosedPreparedStatement implements PreparedStatement
{
    /**
     * Created eagerly during class initialization, which the JVM runs once, so every caller sees
     * the same fully built object without extra locking.
     */
    public static final ClosedPreparedStatement INSTANCE = new ClosedPreparedStatement();

    /**
     * Private so that INSTANCE is the way to obtain one; there is no state to initialise.
     */
    private ClosedPreparedStatement()
    {
    }

    /**
     * Each throw builds a new SQLException with only a message, so its SQLState is null and its
     * vendor code is 0. Callers can tell this failure apart only by its type and message text, not
     * by SQLState.
     */
    public int executeUpdate() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void addBatch() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void clearParameters() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * The execute methods fail before any parameter is looked at, so no SQL reaches a database and
     * no ResultSet or update count is ever produced.
     */
    public boolean execute() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * Parameter setters reject the call whatever the index or value, including indexes such as 0
     * or -1 and null values. The error reported is the closed message, never an index or type
     * error.
     */
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setInt(int parameterIndex, int x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * The int-length and long-length stream overloads behave the same way. The stream or reader
     * passed in is neither read nor closed here, so the caller keeps ownership of it and must
     * close it.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /** @deprecated */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // Present because PreparedStatement declares it; like its siblings it throws before the
        // stream is touched.
        throw new SQLException("PreparedStatement is closed");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * All three setObject overloads throw whatever the target SQL type or scale, so no conversion
     * of x is attempted.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * The typeName argument is ignored like every other argument.
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setString(int parameterIndex, String x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setArray(int i, Array x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBlob(int i, Blob x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setClob(int i, Clob x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * Metadata getters throw rather than returning null or an empty description, so callers that
     * probe parameter or column counts must handle the SQLException.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setNString(int parameterIndex, String value) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setRef(int i, Ref x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * executeQuery never returns a ResultSet, not even an empty one; a loop over rows never starts
     * because the call throws first.
     */
    public ResultSet executeQuery() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * The option getters inherited from Statement throw instead of returning any value, so no
     * configuration can be read back from this object.
     */
    public int getFetchDirection() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getFetchSize() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getMaxFieldSize() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getMaxRows() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getQueryTimeout() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getResultSetConcurrency() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getResultSetHoldability() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * Returns a constant and declares no exception, so callers can test the state before using any
     * other method. Through the ClosedPreparedStatement type no catch is needed for this call.
     */
    public boolean isClosed()
    {
        return true;
    }

    /**
     * Setters for statement options also throw, so a request such as turning pooling off is
     * rejected rather than silently ignored.
     */
    public void setPoolable(boolean poolable) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public boolean isPoolable() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void closeOnCompletion() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getResultSetType() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int getUpdateCount() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * cancel throws too, although nothing can be running on this object.
     */
    public void cancel() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void clearBatch() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void clearWarnings() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * Left empty, so closing this object any number of times succeeds, and try-with-resources
     * blocks that own it end without an exception from close.
     */
    public void close()
    {
    }

    public boolean getMoreResults() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int[] executeBatch() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setFetchSize(int rows) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setMaxRows(int max) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * These methods that take SQL text come from Statement. They throw like the others, so passing
     * SQL directly does not reach a connection either.
     */
    public int executeUpdate(String sql) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void addBatch(String sql) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public void setCursorName(String name) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public boolean execute(String sql) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * Throws rather than returning null because no Connection is associated with this object.
     */
    public Connection getConnection() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public ResultSet getResultSet() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public SQLWarning getWarnings() throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * unwrap throws for every interface, including PreparedStatement and this class itself, so it
     * cannot be used to reach an underlying driver object.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }

    /**
     * isWrapperFor throws rather than answering false, so generic code that calls it on unknown
     * statements must be ready for an SQLException.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new SQLException("PreparedStatement is closed");
    }
}
