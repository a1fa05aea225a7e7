/*
 * Adds to the JDBC result set contract getters that take a default for SQL NULL, timestamps read
 * and written as epoch millis, blob handles and sizes, a byte counter and a hook to log an error
 * on the current row. Implementations supply the positional methods; each label method declared
 * here is a default that resolves the label with findColumn and passes the 1-based index, with the
 * other arguments unchanged, to the positional overload of the same name. A label that findColumn
 * cannot resolve therefore fails before the positional method runs, so label access works only as
 * well as the implementation's findColumn.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Extends ResultSet with getters that return a default for SQL NULL, timestamps as millis and
 * read statistics. Every column can be read and updated by name as well as by its 1-based index;
 * each named method resolves the name through findColumn and then delegates to the positional
 * method.
 */
public interface ExtendedResultSet extends ResultSet {
    /**
     * Narrows the return type to the extended statement that produced the rows.
     */
    @Override
    ExtendedStatement getStatement() throws SQLException;

    /**
     * Declared without throws SQLException, so code holding this type can close it in a finally
     * block or try-with-resources without catching a checked exception; implementations cannot
     * throw one from here.
     */
    @Override
    void close();

    /**
     * Logs an error met while reading the current row, so the caller can go on with the next row.
     */
    void error(Throwable e);

    /**
     * Updates the column with a timestamp given as millis rather than a Timestamp object.
     */
    void updateTimestamp(int columnIndex, long time) throws SQLException;

    /**
     * The timestamp as millis, or Long.MIN_VALUE for SQL NULL.
     */
    long getTimeStampAsMillis(int columnIndex) throws SQLException;

    /**
     * The timestamp as millis, or defaultTime for SQL NULL.
     */
    long getTimeStampAsMillis(int columnIndex, long defaultTime) throws SQLException;

    // Getters that return the given default for SQL NULL instead of 0

    byte getByte(int columnIndex, byte defaultValue) throws SQLException;

    short getShort(int columnIndex, short defaultValue) throws SQLException;

    /**
     * For example getInt(3, -1) yields -1 when column 3 is SQL NULL but 0 when it stores 0, so the
     * caller needs no wasNull check after the call.
     */
    int getInt(int columnIndex, int defaultValue) throws SQLException;

    long getLong(int columnIndex, long defaultValue) throws SQLException;

    /**
     * The default lets a NULL float or double be reported as, say, Float.NaN, so it is not mixed
     * up with a stored 0.0.
     */
    float getFloat(int columnIndex, float defaultValue) throws SQLException;

    double getDouble(int columnIndex, double defaultValue) throws SQLException;

    /**
     * True when blobs can be read through a handle instead of their bytes.
     */
    boolean isBlobHandleSupported() throws SQLException;

    long getBlobHandle(int columnIndex) throws SQLException;

    long getBlobSize(int columnIndex) throws SQLException;

    /**
     * Bytes read from this result set, as counted for the read statistics.
     */
    long getBytesRead();

    // Override to use column names instead of numbers

    default String getString(final String columnLabel) throws SQLException {
        // Each call repeats the findColumn lookup; when reading many rows, resolve the label once
        // with findColumn and use the returned index inside the loop.
        return getString(findColumn(columnLabel));
    }

    default boolean getBoolean(final String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    default byte getByte(final String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    default short getShort(final String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    default int getInt(final String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    default long getLong(final String columnLabel) throws SQLException {
        // Returning 0 for SQL NULL is the behaviour of the positional getLong; the getLong(int,
        // long) overload above is the form that lets a NULL be told apart.
        return getLong(findColumn(columnLabel));
    }

    default float getFloat(final String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    default double getDouble(final String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    default BigDecimal getBigDecimal(final String columnLabel, final int scale) throws SQLException {
        // The scale overload mirrors the deprecated ResultSet form; the scale is handed on
        // unchanged for the positional method to apply.
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    default byte[] getBytes(final String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    default Date getDate(final String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    default Time getTime(final String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    default Timestamp getTimestamp(final String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    default InputStream getAsciiStream(final String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    default InputStream getUnicodeStream(final String columnLabel) throws SQLException {
        // Passes through to the positional getUnicodeStream, so this label form succeeds or fails
        // exactly as that method does.
        return getUnicodeStream(findColumn(columnLabel));
    }

    default InputStream getBinaryStream(final String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    default Object getObject(final String columnLabel) throws SQLException {
        // Whatever type the positional getObject picks for the column is returned as is; no
        // conversion happens at this level.
        return getObject(findColumn(columnLabel));
    }

    default Reader getCharacterStream(final String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    default BigDecimal getBigDecimal(final String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    default void updateNull(final String columnLabel) throws SQLException {
        // Writing SQL NULL by label goes through the same lookup as the typed updaters, so an
        // unknown label raises SQLException from findColumn and no column is touched.
        updateNull(findColumn(columnLabel));
    }

    default void updateBoolean(final String columnLabel, final boolean x) throws SQLException {
        updateBoolean(findColumn(columnLabel), x);
    }

    default void updateByte(final String columnLabel, final byte x) throws SQLException {
        updateByte(findColumn(columnLabel), x);
    }

    default void updateShort(final String columnLabel, final short x) throws SQLException {
        updateShort(findColumn(columnLabel), x);
    }

    default void updateInt(final String columnLabel, final int x) throws SQLException {
        updateInt(findColumn(columnLabel), x);
    }

    default void updateLong(final String columnLabel, final long x) throws SQLException {
        updateLong(findColumn(columnLabel), x);
    }

    default void updateFloat(final String columnLabel, final float x) throws SQLException {
        updateFloat(findColumn(columnLabel), x);
    }

    default void updateDouble(final String columnLabel, final double x) throws SQLException {
        updateDouble(findColumn(columnLabel), x);
    }

    default void updateBigDecimal(final String columnLabel, final BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(columnLabel), x);
    }

    default void updateString(final String columnLabel, final String x) throws SQLException {
        // A null x is passed on unchanged; whether that stores SQL NULL is up to the positional
        // updateString.
        updateString(findColumn(columnLabel), x);
    }

    default void updateBytes(final String columnLabel, final byte[] x) throws SQLException {
        updateBytes(findColumn(columnLabel), x);
    }

    default void updateDate(final String columnLabel, final Date x) throws SQLException {
        updateDate(findColumn(columnLabel), x);
    }

    default void updateTime(final String columnLabel, final Time x) throws SQLException {
        updateTime(findColumn(columnLabel), x);
    }

    default void updateTimestamp(final String columnLabel, final Timestamp x) throws SQLException {
        // Only the Timestamp form has a label overload here; updateTimestamp(int, long) with
        // millis is positional only, so call findColumn first to use it with a label.
        updateTimestamp(findColumn(columnLabel), x);
    }

    default void updateAsciiStream(final String columnLabel, final InputStream x, final int length) throws SQLException {
        // The int-length stream updaters and the long-length ones further down are separate
        // ResultSet overloads; each forwards to the positional method with the same length type,
        // so a length is never narrowed here.
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    default void updateBinaryStream(final String columnLabel, final InputStream x, final int length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    default void updateCharacterStream(final String columnLabel, final Reader x, final int length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }

    default void updateObject(final String columnLabel, final Object x, final int scaleOrLength) throws SQLException {
        // scaleOrLength is forwarded as given; whether it acts as a scale for numbers or a length
        // for streams is decided by the positional updateObject.
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    default void updateObject(final String columnLabel, final Object x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    default Object getObject(final String columnLabel, final Map<String, Class<?>> map) throws SQLException {
        // The type map is passed on as is, so a null or empty map reaches the positional getObject
        // unchanged.
        return getObject(findColumn(columnLabel), map);
    }

    default Ref getRef(final String columnLabel) throws SQLException {
        return getRef(findColumn(columnLabel));
    }

    default Blob getBlob(final String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    default Clob getClob(final String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    default Array getArray(final String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    default Date getDate(final String columnLabel, final Calendar cal) throws SQLException {
        // The Calendar reaches the positional getDate untouched; this layer does no time zone
        // work.
        return getDate(findColumn(columnLabel), cal);
    }

    default Time getTime(final String columnLabel, final Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    default void updateRef(final String columnLabel, final Ref x) throws SQLException {
        updateRef(findColumn(columnLabel), x);
    }

    default void updateBlob(final String columnLabel, final Blob x) throws SQLException {
        updateBlob(findColumn(columnLabel), x);
    }

    default void updateClob(final String columnLabel, final Clob x) throws SQLException {
        updateClob(findColumn(columnLabel), x);
    }

    default void updateArray(final String columnLabel, final Array x) throws SQLException {
        updateArray(findColumn(columnLabel), x);
    }

    default RowId getRowId(final String columnLabel) throws SQLException {
        // RowId values are forwarded untouched in both directions; the label only selects the
        // column.
        return getRowId(findColumn(columnLabel));
    }

    default void updateRowId(final String columnLabel, final RowId x) throws SQLException {
        updateRowId(findColumn(columnLabel), x);
    }

    default void updateNString(final String columnLabel, final String x) throws SQLException {
        updateNString(findColumn(columnLabel), x);
    }

    default void updateNClob(final String columnLabel, final NClob x) throws SQLException {
        updateNClob(findColumn(columnLabel), x);
    }

    default NClob getNClob(final String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    default SQLXML getSQLXML(final String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    default void updateSQLXML(final String columnLabel, final SQLXML x) throws SQLException {
        updateSQLXML(findColumn(columnLabel), x);
    }

    default String getNString(final String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    default Reader getNCharacterStream(final String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    default void updateNCharacterStream(final String columnLabel, final Reader x, final long length) throws SQLException {
        updateNCharacterStream(findColumn(columnLabel), x, length);
    }

    default void updateAsciiStream(final String columnLabel, final InputStream x, final long length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    default void updateBinaryStream(final String columnLabel, final InputStream x, final long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    default void updateCharacterStream(final String columnLabel, final Reader x, final long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }

    default void updateBlob(final String columnLabel, final InputStream reader, final long length) throws SQLException {
        // The stream is handed over unread; when it is consumed, and who closes it, is up to the
        // positional updateBlob.
        updateBlob(findColumn(columnLabel), reader, length);
    }

    default void updateClob(final String columnLabel, final Reader reader, final long length) throws SQLException {
        updateClob(findColumn(columnLabel), reader, length);
    }

    default void updateNClob(final String columnLabel, final Reader reader, final long length) throws SQLException {
        updateNClob(findColumn(columnLabel), reader, length);
    }

    default void updateNCharacterStream(final String columnLabel, final Reader x) throws SQLException {
        // The overloads without a length leave it to the positional method to read the reader to
        // its end.
        updateNCharacterStream(findColumn(columnLabel), x);
    }

    default void updateAsciiStream(final String columnLabel, final InputStream x) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x);
    }

    default void updateBinaryStream(final String columnLabel, final InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    default void updateCharacterStream(final String columnLabel, final Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x);
    }

    default void updateBlob(final String columnLabel, final InputStream reader) throws SQLException {
        updateBlob(findColumn(columnLabel), reader);
    }

    default void updateClob(final String columnLabel, final Reader reader) throws SQLException {
        updateClob(findColumn(columnLabel), reader);
    }

    default void updateNClob(final String columnLabel, final Reader reader) throws SQLException {
        updateNClob(findColumn(columnLabel), reader);
    }

    default <T> T getObject(final String columnLabel, final Class<T> type) throws SQLException {
        // The requested class reaches the positional getObject unchanged, so conversion rules and
        // the exception for an unsupported class are the same by label as by index.
        return getObject(findColumn(columnLabel), type);
    }
}
