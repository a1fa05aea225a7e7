/*
 * Extends the JDBC prepared statement so parameters can be bound by name as well as by position.
 * Each named setter first calls findParameter to turn the name into a position, then hands that
 * position and the value, unchanged, to the positional setter with the same signature. Because a
 * name is resolved again on every call, the cost of findParameter is paid once per bound value.
 * Several inherited methods are redeclared with narrower results: executeQuery and getConnection
 * return the extended types, and close declares no checked exception.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Implementations must supply findParameter and the extra positional overloads declared here, in
 * addition to every JDBC method; all the named defaults are built on those.
 */
public interface ExtendedPreparedStatement extends PreparedStatement {
    /**
     * Whatever this returns is passed straight to a positional JDBC setter, so it must be a
     * 1-based index that is valid for this statement's SQL. If it throws, the named setter stops
     * before any value is bound.
     */
    int findParameter(String name) throws SQLException;

    int[] executeBatchWhenBufferFull() throws SQLException;

    void setBlob(int parameter, byte[] b) throws SQLException;

    void setClob(int parameter, String s) throws SQLException;

    void setTimestamp(int parameter, long timestamp) throws SQLException;

    String getSql();

    String getNativeSql();

    /**
     * A covariant override, so callers get the extended result set from this interface type
     * without a cast.
     */
    ExtendedResultSet executeQuery() throws SQLException;

    ExtendedConnection getConnection() throws SQLException;

    /**
     * Declaring no SQLException narrows the inherited signature: callers holding this type need no
     * try/catch around close, and implementations cannot throw a checked SQLException from it.
     */
    void close();

    // Override to use parameter names instead of numbers

    default void setByte(String parameterName, byte x) throws SQLException {
        // The lookup runs first; the positional setter only sees a resolved index.
        setByte(findParameter(parameterName), x);
    }

    default void setDouble(String parameterName, double x) throws SQLException {
        setDouble(findParameter(parameterName), x);
    }

    default void setFloat(String parameterName, float x) throws SQLException {
        setFloat(findParameter(parameterName), x);
    }

    default void setInt(String parameterName, int x) throws SQLException {
        setInt(findParameter(parameterName), x);
    }

    /**
     * sqlType is passed through unchanged, so it must already be a java.sql.Types code.
     */
    default void setNull(String parameterName, int sqlType) throws SQLException {
        setNull(findParameter(parameterName), sqlType);
    }

    default void setLong(String parameterName, long x) throws SQLException {
        setLong(findParameter(parameterName), x);
    }

    default void setShort(String parameterName, short x) throws SQLException {
        setShort(findParameter(parameterName), x);
    }

    default void setBoolean(String parameterName, boolean x) throws SQLException {
        setBoolean(findParameter(parameterName), x);
    }

    default void setBytes(String parameterName, byte[] x) throws SQLException {
        setBytes(findParameter(parameterName), x);
    }

    /**
     * The int-length stream overloads are kept apart from the long-length ones further down, so a
     * named call selects the same positional overload it would select by index.
     */
    default void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        setAsciiStream(findParameter(parameterName), x, length);
    }

    default void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        setBinaryStream(findParameter(parameterName), x, length);
    }

    /**
     * Delegates to the inherited positional setUnicodeStream, which JDBC marks deprecated.
     */
    default void setUnicodeStream(String parameterName, InputStream x, int length) throws SQLException {
        setUnicodeStream(findParameter(parameterName), x, length);
    }

    default void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        setCharacterStream(findParameter(parameterName), reader, length);
    }

    default void setObject(String parameterName, Object x) throws SQLException {
        setObject(findParameter(parameterName), x);
    }

    default void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        setObject(findParameter(parameterName), x, targetSqlType);
    }

    /**
     * targetSqlType and scale go to the driver unchanged; scale is interpreted by the driver, not
     * here.
     */
    default void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        setObject(findParameter(parameterName), x, targetSqlType, scale);
    }

    default void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        setAsciiStream(findParameter(parameterName), x, length);
    }

    default void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        setBinaryStream(findParameter(parameterName), x, length);
    }

    default void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        setCharacterStream(findParameter(parameterName), reader, length);
    }

    default void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        setAsciiStream(findParameter(parameterName), x);
    }

    default void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        setBinaryStream(findParameter(parameterName), x);
    }

    default void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        setCharacterStream(findParameter(parameterName), reader);
    }

    default void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        setNCharacterStream(findParameter(parameterName), value);
    }

    default void setClob(String parameterName, Reader reader) throws SQLException {
        setClob(findParameter(parameterName), reader);
    }

    default void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        setBlob(findParameter(parameterName), inputStream);
    }

    default void setNClob(String parameterName, Reader reader) throws SQLException {
        setNClob(findParameter(parameterName), reader);
    }

    /**
     * typeName is forwarded for the JDBC form of setNull that takes a type name as well as a type
     * code.
     */
    default void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        setNull(findParameter(parameterName), sqlType, typeName);
    }

    default void setString(String parameterName, String x) throws SQLException {
        setString(findParameter(parameterName), x);
    }

    default void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        setBigDecimal(findParameter(parameterName), x);
    }

    default void setURL(String parameterName, URL x) throws SQLException {
        setURL(findParameter(parameterName), x);
    }

    default void setArray(String parameterName, Array x) throws SQLException {
        setArray(findParameter(parameterName), x);
    }

    default void setBlob(String parameterName, Blob x) throws SQLException {
        setBlob(findParameter(parameterName), x);
    }

    default void setClob(String parameterName, Clob x) throws SQLException {
        setClob(findParameter(parameterName), x);
    }

    default void setDate(String parameterName, Date x) throws SQLException {
        setDate(findParameter(parameterName), x);
    }

    default void setRowId(String parameterName, RowId x) throws SQLException {
        setRowId(findParameter(parameterName), x);
    }

    default void setNString(String parameterName, String value) throws SQLException {
        setNString(findParameter(parameterName), value);
    }

    default void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        setNCharacterStream(findParameter(parameterName), value, length);
    }

    default void setNClob(String parameterName, NClob value) throws SQLException {
        setNClob(findParameter(parameterName), value);
    }

    default void setClob(String parameterName, Reader reader, long length) throws SQLException {
        setClob(findParameter(parameterName), reader, length);
    }

    default void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        setBlob(findParameter(parameterName), inputStream, length);
    }

    default void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        setNClob(findParameter(parameterName), reader, length);
    }

    default void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        setSQLXML(findParameter(parameterName), xmlObject);
    }

    default void setRef(String parameterName, Ref x) throws SQLException {
        setRef(findParameter(parameterName), x);
    }

    default void setTime(String parameterName, Time x) throws SQLException {
        setTime(findParameter(parameterName), x);
    }

    default void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        setTimestamp(findParameter(parameterName), x);
    }

    /**
     * The Calendar is passed along unchanged for the driver to use when converting the value.
     */
    default void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        setDate(findParameter(parameterName), x, cal);
    }

    default void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        setTime(findParameter(parameterName), x, cal);
    }

    default void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(findParameter(parameterName), x, cal);
    }

    // Overloaded methods of this class, which are not in JDBC api.

    default void setBlob(String parameterName, byte[] value) throws SQLException {
        // These three named overloads delegate to this interface's own positional methods, so
        // their behavior is entirely that of the implementation. A null literal as value makes
        // setBlob(name, null) ambiguous between the byte[], InputStream and Blob forms, and
        // setClob(name, null) ambiguous between String, Reader and Clob, so callers must cast.
        // setTimestamp(name, long) cannot collide this way because its value is primitive.
        setBlob(findParameter(parameterName), value);
    }

    default void setClob(String parameterName, String value) throws SQLException {
        setClob(findParameter(parameterName), value);
    }

    default void setTimestamp(String parameterName, long value) throws SQLException {
        setTimestamp(findParameter(parameterName), value);
    }
}
