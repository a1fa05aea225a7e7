/*
 * Gives callers a ResultSet that is permanently in the closed state, reached only through the
 * shared INSTANCE field. No method reads its arguments or keeps anything between calls, so the
 * result never depends on input, call order or the calling thread. Column reads, cursor moves, row
 * edits, settings and metadata queries end in a freshly built SQLException. The only methods that
 * return normally are close(), which does nothing, and isClosed(), which answers true. Code that
 * holds this object can therefore still run its usual cleanup, while any attempt to get data from
 * it stops at the first call.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Map;

/**
 * Stands in for a ResultSet that has already been closed. The object holds no fields, so one
 * shared instance can serve every caller. Every operation except close() and isClosed() throws SQLException with
 * the same message, so code that keeps using the set after closing it fails at once instead of
 * reading stale or default values. Because the class implements the full java.sql.ResultSet
 * interface, each abstract method needs an override here; a method added to the interface in a
 * newer JDBC level stops compilation until it is overridden.
 */
public final class ClosedResultSet implements ResultSet {
    /**
     * Built once when the class is initialized. The JVM's class initialization makes it visible,
     * fully constructed, to every thread, and with no fields there is no state for threads to
     * share or race on.
     */
    public static final ClosedResultSet INSTANCE = new ClosedResultSet();

    /**
     * Private so outside code cannot create further instances; callers get the one object through
     * INSTANCE, and because it carries no state, extra copies would add nothing.
     */
    private ClosedResultSet() {
    }

    /**
     * Concurrency, like type, fetch settings and holdability below, is a property an open set
     * would report. Here it is refused rather than guessed, so no caller sees a mode the set
     * cannot honour.
     */
    @Override
    public int getConcurrency() throws SQLException {
        // A new exception is built on each call so its stack trace points at the caller. The
        // one-argument SQLException constructor leaves the SQLState null and the vendor code 0, so
        // callers that branch on SQLState get no code here and can only go by the message.
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * On an open set getRow() can return 0 when there is no current row. Throwing instead keeps a
     * caller from reading 0 and taking it for "before the first row" of a live set.
     */
    @Override
    public int getRow() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getType() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Cursor positioning has nothing to move over. Even a move that would be a no-op on an open
     * set fails here, so the first cursor call already shows that the set is closed.
     */
    @Override
    public void afterLast() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Nothing is pending to cancel, since no update calls are recorded, but the call still fails
     * rather than silently succeeding.
     */
    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Unlike close(), clearing warnings is not treated as cleanup: code that calls clearWarnings()
     * on this set in a finally block gets an SQLException it must handle.
     */
    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * close() and isClosed() are the only methods that complete normally. This keeps a second close harmless, as
     * in try-with-resources or cleanup code that closes whatever reference it holds. Throwing here
     * would turn a routine cleanup into an error and could hide the exception that started the
     * cleanup.
     */
    @Override
    public void close() {
        // ResultSet is already closed
    }

    /**
     * Row changes (delete, insert, refresh, update) have no row and no database connection behind
     * them, and fail before any work is attempted.
     */
    @Override
    public void deleteRow() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Moving to the insert row fails, so any later updateXxx calls on the insert row cannot start;
     * each of those would throw on its own as well.
     */
    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * first() and last() return false on an open set with no rows. Throwing instead keeps a closed
     * set from being mistaken for an empty one.
     */
    @Override
    public boolean first() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * A loop such as while (rs.next()) fails on its first test instead of ending quietly with
     * false. That is the difference between this object and an empty open set: the loop body is
     * never entered and the caller gets an exception, not zero rows.
     */
    @Override
    public boolean next() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The rowDeleted/rowInserted/rowUpdated checks answer nothing rather than false, because false
     * would claim that a current row exists and is unchanged.
     */
    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * wasNull() depends on a prior column read. Every read on this set already throws, so no valid
     * call sequence reaches here, and it throws too.
     */
    @Override
    public boolean wasNull() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Primitive getters on an open set return 0 or false for SQL NULL. Throwing instead means a
     * closed set can never yield a 0 that looks like real column data.
     */
    @Override
    public int getInt(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The direction value is never inspected, so even an unrecognized constant produces the
     * closed-set message rather than a complaint about the argument.
     */
    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * rows is ignored too: a negative value, which an open set would reject as invalid, gets the
     * same closed-set message here, so the message says nothing about whether the argument was
     * valid.
     */
    @Override
    public void setFetchSize(final int rows) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Column indexes are never range-checked. updateNull(0) or updateNull(999) fail with the same
     * closed-set message an open set would not give for a bad index.
     */
    @Override
    public void updateNull(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * absolute(0) and absolute(1), which would move an open cursor before the first row or onto
     * it, both throw here without looking at row.
     */
    @Override
    public boolean absolute(final int row) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean getBoolean(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * relative(0) does not move an open cursor, yet it still throws here; no argument value makes
     * a cursor call complete.
     */
    @Override
    public boolean relative(final int rows) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Byte-array reads return no array, not even an empty one, so callers cannot confuse a closed
     * set with a column holding zero bytes.
     */
    @Override
    public byte[] getBytes(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The value passed to an updater is discarded without being stored; no update survives,
     * because the class has no field to keep it in.
     */
    @Override
    public void updateByte(final int columnIndex, final byte x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateDouble(final int columnIndex, final double x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateFloat(final int columnIndex, final float x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateInt(final int columnIndex, final int x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateLong(final int columnIndex, final long x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateShort(final int columnIndex, final short x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * A null array is never dereferenced, so updateBytes(col, null) raises SQLException with the
     * closed message, not a NullPointerException.
     */
    @Override
    public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No stream object is created, so a caller that fails here has no InputStream to close
     * afterwards.
     */
    @Override
    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The stream argument is neither read nor closed; after this call fails, the caller still owns
     * x and must close it.
     */
    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Reader getCharacterStream(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x, final int length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Returning null here would look like an SQL NULL column, so the untyped getObject throws like
     * the primitive getters.
     */
    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateObject(final int columnIndex, final Object x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateObject(final int columnIndex, final Object x, final int scale) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * There is no cursor, so no cursor name is reported, not even null, which an open set might
     * return when it has no name.
     */
    @Override
    public String getCursorName() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public String getString(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateString(final int columnIndex, final String x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * From here the column-label overloads mirror the index overloads. A label is never looked up,
     * so an unknown name gives the closed message rather than an unknown-column error.
     */
    @Override
    public byte getByte(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public double getDouble(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public float getFloat(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * findColumn is what an open set uses to turn a label into an index. It throws before any name
     * matching, so an empty or null name fails the same way as a real one.
     */
    @Override
    public int findColumn(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getInt(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public long getLong(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public short getShort(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNull(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean getBoolean(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public byte[] getBytes(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateByte(final String columnName, final byte x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateDouble(final String columnName, final double x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateFloat(final String columnName, final float x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateInt(final String columnName, final int x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateLong(final String columnName, final long x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateShort(final String columnName, final short x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBoolean(final String columnName, final boolean x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBytes(final String columnName, final byte[] x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The deprecated scale variant is kept to satisfy the interface. scale is unused, so a
     * negative scale gets no separate error.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public URL getURL(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The index named i is treated like columnIndex elsewhere: never validated, and the call
     * throws before any Array object could be built.
     */
    @Override
    public Array getArray(final int i) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateArray(final int columnIndex, final Array x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Blob getBlob(final int i) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(final int columnIndex, final Blob x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Clob getClob(final int i) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(final int columnIndex, final Clob x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Date getDate(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateDate(final int columnIndex, final Date x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Ref getRef(final int i) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRef(final int columnIndex, final Ref x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Metadata is refused too, so even the column count cannot be read from a closed set. Code
     * that inspects metadata after closing fails here instead of getting an empty description.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Returning null would mean "no warnings" on an open set; throwing keeps the closed state
     * visible even on this read-only query.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No owning Statement is reported, so a caller cannot go from this set back to a statement and
     * reuse it.
     */
    @Override
    public Statement getStatement() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public java.sql.Time getTime(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateTime(final int columnIndex, final java.sql.Time x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public java.sql.Timestamp getTimestamp(final int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateTimestamp(final int columnIndex, final java.sql.Timestamp x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public InputStream getAsciiStream(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public InputStream getBinaryStream(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(final String columnName, final InputStream x, final int length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(final String columnName, final InputStream x, final int length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Reader getCharacterStream(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(final String columnName, final Reader reader, final int length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Object getObject(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateObject(final String columnName, final Object x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateObject(final String columnName, final Object x, final int scale) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The type map is never read; a null or empty map leads to the same exception as a populated
     * one.
     */
    @Override
    public Object getObject(final int i, final Map<String, Class<?>> map) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public String getString(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateString(final String columnName, final String x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public BigDecimal getBigDecimal(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(final String columnName, final int scale) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBigDecimal(final String columnName, final BigDecimal x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public URL getURL(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Array getArray(final String colName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateArray(final String columnName, final Array x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * RowId readers and updaters have the same index and label pairs as the other types, and each
     * pair shares the same single-line body.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Holdability describes what happens to an open cursor on commit; a closed set has no cursor,
     * so it reports none.
     */
    @Override
    public int getHoldability() throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * This method reports the closed state by returning true, so guard and cleanup code that
     * checks isClosed() works as it does with any other closed set.
     */
    @Override
    public boolean isClosed() throws SQLException {
        // The clause throws SQLException is kept from the interface signature although this body
        // never throws, so callers going through this class still have to handle the checked
        // exception.
        return true;
    }

    /**
     * The national-character variants (NString, NClob, NCharacterStream) follow the same pattern:
     * the value is not inspected, and a null nString gets the closed message, not a
     * NullPointerException.
     */
    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The long-length stream overloads are separate methods from the int-length ones above. A call
     * with an int argument resolves to the int version at compile time, but since both bodies are
     * identical, which one is chosen changes nothing here.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The length-less overloads would read the stream to its end on an open set. Here the reader
     * is not touched, so its position is unchanged when the exception reaches the caller.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The method never returns, so its generic type T is never bound to a value. A caller asking
     * for Integer.class gets the same exception as one asking for String.class, and no class cast
     * ever happens.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public Blob getBlob(final String colName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public void updateBlob(final String columnName, final Blob x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public Clob getClob(final String colName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public void updateClob(final String columnName, final Clob x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public Date getDate(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public void updateDate(final String columnName, final Date x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The Calendar is not consulted and not modified, so a caller's Calendar object keeps its time
     * zone and fields after this call fails.
     */
    @Override
	public Date getDate(final int columnIndex, final Calendar cal) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public Ref getRef(final String colName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public void updateRef(final String columnName, final Ref x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public java.sql.Time getTime(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public void updateTime(final String columnName, final java.sql.Time x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public java.sql.Time getTime(final int columnIndex, final Calendar cal) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public java.sql.Timestamp getTimestamp(final String columnName) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public void updateTimestamp(final String columnName, final java.sql.Timestamp x) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public java.sql.Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The label variant with a type map rejects the call before looking at either the label or the
     * map, as its index counterpart does.
     */
    @Override
	public Object getObject(final String colName, final Map<String, Class<?>> map) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
	public Date getDate(final String columnName, final Calendar cal) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public java.sql.Time getTime(final String columnName, final Calendar cal) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public java.sql.Timestamp getTimestamp(final String columnName, final Calendar cal) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * unwrap throws even for ResultSet.class or this class itself, so wrapper-aware code cannot
     * reach this object through unwrap; it already holds the reference directly.
     */
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * isWrapperFor throws instead of answering false. Code that probes it before calling unwrap
     * fails at the probe, matching the rule that only close() and isClosed() complete normally.
     */
    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        throw new SQLException("ResultSet is closed");
    }
}
