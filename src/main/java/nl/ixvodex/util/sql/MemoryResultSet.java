/*
 * Copies every remaining row of a JDBC result set into memory when constructed and then serves the
 * copy through the ResultSet interface as a read-only, scrollable cursor. Each cell holds a
 * Timestamp, byte array, String or driver object, or null for SQL NULL. Cell getters other than
 * getUnicodeStream go through the private value method, which checks the open state, column and
 * cursor and sets wasNull, and then convert the stored object with the static conversion helpers
 * at the end. Label access resolves through findColumn, every update or row-change method throws,
 * and size, getUniqueStrings, getMinInt and getMaxInt scan all rows whatever the cursor position.
 */
package nl.ixvodex.util.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * Read-only, scrollable copy of a whole result set in memory, so it can be read more than once
 * and analysed (row count, distinct strings, integer range) before it is written elsewhere. The
 * rows and the metadata stay readable after the source result set is closed. Timestamp columns
 * are copied with getTimestamp, binary columns with getBytes, text columns with getString and all
 * other columns with getObject.
 */
public final class MemoryResultSet implements ResultSet {
    /**
     * Only used in toString and in the findColumn error message.
     */
    private final String sql;
    /**
     * Kept from construction and returned by getMetaData even after close; its column count bounds
     * every column index check.
     */
    private final MemoryResultSetMetaData metaData;
    /**
     * One array per row, each as long as the column count, in source order; a null cell marks SQL
     * NULL. Never changed after the constructor.
     */
    private final Object[][] rows;
    /**
     * 1-based current row; 0 is before the first row and rows.length + 1 after the last.
     */
    private int row = 0;
    /**
     * Set by value on each successful read, so it describes the most recent cell fetched,
     * including reads made inside conversions such as getByte.
     */
    private boolean wasNull = false;
    private boolean closed = false;
    /**
     * Stored for getFetchDirection only; the cursor methods ignore it.
     */
    private int fetchDirection = FETCH_FORWARD;
    private int fetchSize = 0;

    /**
     * Reads all remaining rows of the source.
     *
     * @param sql the query that produced the source, for messages
     */
    public MemoryResultSet(final ResultSet source, final String sql) throws SQLException {
        this.sql = sql;
        // Metadata is wrapped before any row is read, so the column types below are taken from the
        // wrapper and getMetaData keeps working once the source is closed.
        metaData = new MemoryResultSetMetaData(source.getMetaData());
        final int columnCount = metaData.getColumnCount();
        final int[] types = new int[columnCount];
        // Types are looked up once per column rather than once per cell.
        for (int i = 0; i < columnCount; i++) types[i] = metaData.getColumnType(i + 1);
        final List<Object[]> list = new ArrayList<>();
        // Reading starts at the source's current position, so rows the caller already passed are
        // not copied; the source is left at its end and is not closed here.
        while (source.next()) {
            final Object[] values = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                final int type = types[i];
                // The first matching test decides, so a column that counts as timestamp is read
                // with getTimestamp even if a later test would also match. Each cell is read once
                // and its null result is what marks SQL NULL.
                if (SqlUtils.isTimestampColumn(type)) values[i] = source.getTimestamp(i + 1);
                else if (SqlUtils.isBinaryColumn(type)) values[i] = source.getBytes(i + 1);
                else if (SqlUtils.isTextColumn(type)) values[i] = source.getString(i + 1);
                else values[i] = source.getObject(i + 1);
            }
            list.add(values);
        }
        // Zero rows gives an empty array, so size returns 0 and next returns false at once.
        rows = list.toArray(new Object[list.size()][]);
    }

    /**
     * Number of rows.
     */
    public int size() {
        return rows.length;
    }

    /**
     * The distinct non-null values of the column as strings, in the order they first occur.
     */
    public String[] getUniqueStrings(final int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        // LinkedHashSet drops repeats but keeps first-seen order: cells "b", "a", "b", null give
        // ["b", "a"]. Values are compared after conversion, so Integer 1 and Long 1 both become
        // "1" and count once; byte arrays are decoded as UTF-8.
        final Set<String> res = new LinkedHashSet<>();
        for (final Object[] values : rows) {
            final Object value = values[columnIndex - 1];
            if (value != null) res.add(toString(value));
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Smallest non-null value of the column as int, or Integer.MIN_VALUE when the column holds no
     * value.
     */
    public int getMinInt(final int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        boolean found = false;
        // Starts at Integer.MAX_VALUE and relies on found, not this start value, to spot a column
        // without values: cells 3, null, -7 give -7, all-null cells give Integer.MIN_VALUE.
        int res = Integer.MAX_VALUE;
        for (final Object[] values : rows) {
            final Object value = values[columnIndex - 1];
            if (value == null) continue;
            found = true;
            // toInt throws SQLException for a value outside the int range or one that is not
            // numeric, which aborts the whole scan.
            res = Math.min(res, toInt(value));
        }
        return found ? res : Integer.MIN_VALUE;
    }

    /**
     * Largest non-null value of the column as int, or Integer.MIN_VALUE when the column holds no
     * value.
     */
    public int getMaxInt(final int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        // Integer.MIN_VALUE is both the start value and the empty result, so no flag is needed:
        // cells 5, null, 9 give 9, and all-null cells stay at Integer.MIN_VALUE.
        int res = Integer.MIN_VALUE;
        for (final Object[] values : rows) {
            final Object value = values[columnIndex - 1];
            if (value != null) res = Math.max(res, toInt(value));
        }
        return res;
    }

    @Override
    public String toString() {
        // Uses the row count of the copy, not the cursor, so the text does not change while
        // scrolling.
        return "result set of " + sql + " (" + rows.length + " rows)";
    }

    // Cursor

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // The cursor never passes rows.length + 1: with two rows, calls move 0 to 1, 2, 3 and then
        // stay at 3, returning true, true, false, false. On an empty copy the first call moves to
        // 1, which is already after the last row.
        if (row <= rows.length) row++;
        return row <= rows.length;
    }

    @Override
    public boolean previous() throws SQLException {
        checkOpen();
        // Stops at 0, so repeated calls before the first row keep returning false.
        if (row > 0) row--;
        return row > 0;
    }

    @Override
    public boolean first() throws SQLException {
        // Delegates so the empty case follows absolute: with no rows, absolute(1) clamps to min(1,
        // 1) = 1, after the last row, and returns false.
        return absolute(1);
    }

    @Override
    public boolean last() throws SQLException {
        // absolute(-1) resolves to the last row; with no rows it gives max(0, 0) = 0, before the
        // first row, and returns false.
        return absolute(-1);
    }

    @Override
    public void beforeFirst() throws SQLException {
        checkOpen();
        row = 0;
    }

    @Override
    public void afterLast() throws SQLException {
        checkOpen();
        row = rows.length + 1;
    }

    /**
     * A negative row counts from the end, -1 being the last row. Positions outside the rows leave
     * the cursor before the first or after the last row.
     */
    @Override
    public boolean absolute(final int row) throws SQLException {
        checkOpen();
        final int n = rows.length;
        // With three rows: absolute(2) gives 2, absolute(10) clamps to 4 (after last),
        // absolute(-1) gives 3, absolute(-5) gives max(-1, 0) = 0 (before first) and absolute(0)
        // gives 0. n + 1 + row cannot overflow because row is negative on that branch.
        if (row >= 0) this.row = Math.min(row, n + 1);
        else this.row = Math.max(n + 1 + row, 0);
        return this.row >= 1 && this.row <= n;
    }

    @Override
    public boolean relative(final int rows) throws SQLException {
        checkOpen();
        // The sum is taken in long so a large offset cannot wrap: row 5 plus Integer.MAX_VALUE
        // would turn negative as int and clamp to before the first row instead of after the last.
        final long target = (long) row + rows;
        row = (int) Math.max(0, Math.min(target, this.rows.length + 1));
        return row >= 1 && row <= this.rows.length;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        // The rows.length guard makes this and the three position tests below return false on an
        // empty copy, where before-first and after-last mean nothing.
        return row == 0 && rows.length > 0;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return row > rows.length && rows.length > 0;
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkOpen();
        return row == 1 && rows.length > 0;
    }

    @Override
    public boolean isLast() throws SQLException {
        checkOpen();
        return row == rows.length && rows.length > 0;
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        // Before the first and after the last row both report 0, as no row is current; with three
        // rows, afterLast followed by getRow gives 0.
        return row <= rows.length ? row : 0;
    }

    // Getters

    @Override
    public boolean wasNull() throws SQLException {
        // Reflects the last successful value call; a getter that throws in the column or cursor
        // check leaves the earlier state in place.
        checkOpen();
        return wasNull;
    }

    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        return value(columnIndex);
    }

    /**
     * No user-defined types are read, so the map is not used.
     */
    @Override
    public Object getObject(final int columnIndex, final Map<String, Class<?>> map) throws SQLException {
        return value(columnIndex);
    }

    @Override
    public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException {
        final Object value = value(columnIndex);
        // type.cast(null) returns null, so SQL NULL yields null for any requested class; a stored
        // value already of that class is returned unchanged.
        if (value == null || type.isInstance(value)) return type.cast(value);
        if (type == String.class) return type.cast(toString(value));
        // The conversions are those of the typed getters, so getObject(i, Integer.class) gives 42
        // for the string "42" and 4 for "4.7", cut towards zero by toInt.
        if (type == Integer.class) return type.cast(toInt(value));
        if (type == Long.class) return type.cast(toLong(value));
        if (type == Double.class) return type.cast(toDouble(value));
        if (type == BigDecimal.class) return type.cast(toBigDecimal(value));
        if (type == Boolean.class) return type.cast(toBoolean(value));
        // Any other class, Float and the date types included, ends here unless the stored value
        // already has that class.
        throw new SQLException("Can not convert " + value.getClass().getSimpleName() + " to " + type.getSimpleName());
    }

    @Override
    public String getString(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        // Byte arrays are decoded as UTF-8; every other object gives its own toString.
        return value == null ? null : toString(value);
    }

    @Override
    public String getNString(final int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public boolean getBoolean(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        // SQL NULL reads as false; toBoolean decides how numbers and strings map.
        return value != null && toBoolean(value);
    }

    @Override
    public byte getByte(final int columnIndex) throws SQLException {
        final long value = getLong(columnIndex);
        // Range check by round trip: 300 casts to 44, which differs, so SQLException is thrown
        // instead of a silent wrap; -128 to 127 pass. SQL NULL arrives from getLong as 0 and
        // passes.
        if (value != (byte) value) throw new SQLException("Out of range value for byte: " + value);
        return (byte) value;
    }

    @Override
    public short getShort(final int columnIndex) throws SQLException {
        final long value = getLong(columnIndex);
        // The same round-trip test for -32768 to 32767: 40000 casts to -25536 and is rejected.
        if (value != (short) value) throw new SQLException("Out of range value for short: " + value);
        return (short) value;
    }

    @Override
    public int getInt(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        // SQL NULL reads as 0 without calling toInt; wasNull tells it apart from a stored 0.
        return value == null ? 0 : toInt(value);
    }

    @Override
    public long getLong(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        return value == null ? 0 : toLong(value);
    }

    @Override
    public float getFloat(final int columnIndex) throws SQLException {
        // Narrowed from the double reading, so a large double becomes float infinity rather than
        // an error: 1e300 gives Float.POSITIVE_INFINITY.
        return (float) getDouble(columnIndex);
    }

    @Override
    public double getDouble(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        return value == null ? 0 : toDouble(value);
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        return value == null ? null : toBigDecimal(value);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {
        final BigDecimal value = getBigDecimal(columnIndex);
        // HALF_UP rounding: 2.345 with scale 2 gives 2.35 and 2.344 gives 2.34.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        // A stored byte array is returned itself, not a clone, so writing into the result changes
        // what later reads of this cell see.
        if (value == null || value instanceof byte[]) return (byte[]) value;
        // Text is encoded as UTF-8, the charset toString uses in the other direction.
        if (value instanceof String) return ((String) value).getBytes(StandardCharsets.UTF_8);
        throw new SQLException("Can not convert " + value.getClass().getSimpleName() + " to bytes");
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        final Object value = value(columnIndex);
        if (value == null || value instanceof Timestamp) return (Timestamp) value;
        // Covers java.util.Date with its java.sql subclasses Date and Time; their millis become
        // the timestamp's instant.
        if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
        // The string must be in the JDBC timestamp escape form yyyy-[m]m-[d]d hh:mm:ss[.f...];
        // other text makes Timestamp.valueOf throw IllegalArgumentException, which reaches the
        // caller as is.
        if (value instanceof String) return Timestamp.valueOf((String) value);
        throw new SQLException("Can not convert " + value.getClass().getSimpleName() + " to timestamp");
    }

    @Override
    public Date getDate(final int columnIndex) throws SQLException {
        final Timestamp timestamp = getTimestamp(columnIndex);
        // The full millis are kept, time of day included; nothing is cut to midnight here.
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    @Override
    public Time getTime(final int columnIndex) throws SQLException {
        final Timestamp timestamp = getTimestamp(columnIndex);
        return timestamp == null ? null : new Time(timestamp.getTime());
    }

    /**
     * The values were copied as instants, so the calendar is not needed and not used.
     */
    @Override
    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    @Override
    public Date getDate(final int columnIndex, final Calendar cal) throws SQLException {
        return getDate(columnIndex);
    }

    @Override
    public Time getTime(final int columnIndex, final Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        final byte[] bytes = getBytes(columnIndex);
        // Built on the array getBytes returns, so the stream reads the copy's stored bytes; each
        // call gets a new stream positioned at the start.
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    @Override
    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        final String s = getString(columnIndex);
        // Characters outside ASCII are replaced by '?' when encoded with US_ASCII, so "é" reads as
        // a single '?' byte.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        // Throws whether or not the cell holds a value; the label form forwards here too.
        throw new SQLFeatureNotSupportedException("getUnicodeStream is deprecated, use getCharacterStream");
    }

    @Override
    public Reader getCharacterStream(final int columnIndex) throws SQLException {
        final String s = getString(columnIndex);
        return s == null ? null : new StringReader(s);
    }

    @Override
    public Reader getNCharacterStream(final int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Override
    public Blob getBlob(final int columnIndex) throws SQLException {
        final byte[] bytes = getBytes(columnIndex);
        // SerialBlob's constructor may throw SerialException, a subclass of SQLException, which
        // passes through unchanged.
        return bytes == null ? null : new SerialBlob(bytes);
    }

    @Override
    public Clob getClob(final int columnIndex) throws SQLException {
        final String s = getString(columnIndex);
        return s == null ? null : new SerialClob(s.toCharArray());
    }

    @Override
    public NClob getNClob(final int columnIndex) throws SQLException {
        // Returned only if the source's getObject already produced an object of that class; typed
        // converts nothing.
        return typed(columnIndex, NClob.class);
    }

    @Override
    public Ref getRef(final int columnIndex) throws SQLException {
        return typed(columnIndex, Ref.class);
    }

    @Override
    public Array getArray(final int columnIndex) throws SQLException {
        return typed(columnIndex, Array.class);
    }

    @Override
    public RowId getRowId(final int columnIndex) throws SQLException {
        return typed(columnIndex, RowId.class);
    }

    @Override
    public SQLXML getSQLXML(final int columnIndex) throws SQLException {
        return typed(columnIndex, SQLXML.class);
    }

    @Override
    public URL getURL(final int columnIndex) throws SQLException {
        final String s = getString(columnIndex);
        try {
            // A string that is not a valid URL is wrapped in SQLException with the
            // MalformedURLException as cause.
            return s == null ? null : new URL(s);
        } catch (final MalformedURLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Matches the column label, then the column name, ignoring case.
     */
    @Override
    public int findColumn(final String columnLabel) throws SQLException {
        final int n = metaData.getColumnCount();
        // Labels are searched before names, so a label equal to another column's name picks the
        // labelled column, and with duplicate labels the lowest index wins. With labels (ID,
        // TOTAL) and names (ID, AMOUNT), "amount" misses the labels and resolves to 2 by name.
        for (int i = 1; i <= n; i++)
            if (columnLabel.equalsIgnoreCase(metaData.getColumnLabel(i))) return i;
        for (int i = 1; i <= n; i++)
            if (columnLabel.equalsIgnoreCase(metaData.getColumnName(i))) return i;
        // Reached when neither pass matches; findColumn does not check the closed flag, so lookups
        // still resolve after close and the getter then fails.
        throw new SQLException("Can not find " + columnLabel + " in " + sql);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return metaData;
    }

    /**
     * No statement belongs to a copy.
     */
    @Override
    public Statement getStatement() throws SQLException {
        return null;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // No warnings are collected, so null is the only result while open.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("No cursor for a result set in memory");
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        checkOpen();
        // Any int other than the three ResultSet constants is rejected and the stored direction
        // stays unchanged.
        if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN)
            throw new SQLException("Invalid fetch direction " + direction);
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return fetchDirection;
    }

    /**
     * All rows are in memory, so the size is only kept as given.
     */
    @Override
    public void setFetchSize(final int rows) throws SQLException {
        checkOpen();
        if (rows < 0) throw new SQLException("rows < 0");
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    @Override
    public int getType() throws SQLException {
        // This and the next two methods give fixed answers and skip checkOpen, so they still
        // answer after close.
        return TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    /**
     * The rows are in memory, so a commit does not close them.
     */
    @Override
    public int getHoldability() throws SQLException {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        checkOpen();
        // No change is ever made to the copy, so all three row-state queries answer false.
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public void close() {
        // Only sets the flag; the rows stay in memory and no source is touched, and a second call
        // changes nothing. Afterwards every method that calls checkOpen, directly or through
        // value, throws.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // The copy wraps nothing, so only this object itself can be returned; any class it does
        // not implement gives SQLException.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return iface.isInstance(this);
    }

    // Changes are refused, the copy is read-only

    @Override
    public void insertRow() throws SQLException {
        // Every row-change method throws the same SQLFeatureNotSupportedException built by
        // readOnly.
        throw readOnly();
    }

    @Override
    public void updateRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw readOnly();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw readOnly();
    }

    // Getters by column label

    @Override
    public String getString(final String columnLabel) throws SQLException {
        // The label getters map the label with findColumn and call the positional getter, so label
        // and index reads share one conversion path; the Calendar forms pass the Calendar on, and
        // the positional forms then ignore it.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(final String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(final String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(final String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(final String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(final String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(final String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(final String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(final String columnLabel, final int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(final String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(final String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(final String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(final String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(final String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getUnicodeStream(final String columnLabel) throws SQLException {
        // Forwards only to reach the same SQLFeatureNotSupportedException once the label resolves;
        // an unknown label fails first in findColumn.
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(final String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Object getObject(final String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(final String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(final String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public Object getObject(final String columnLabel, final Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public Ref getRef(final String columnLabel) throws SQLException {
        return getRef(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(final String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(final String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(final String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    @Override
    public Date getDate(final String columnLabel, final Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(final String columnLabel, final Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(final String columnLabel, final Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public URL getURL(final String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    @Override
    public RowId getRowId(final String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(final String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(final String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public String getNString(final String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(final String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public <T> T getObject(final String columnLabel, final Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    @Override
    public void updateNull(final int columnIndex) throws SQLException {
        // The throw comes before any column check, so an index out of range also gets the
        // read-only error.
        throw readOnly();
    }

    @Override
    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte(final int columnIndex, final byte x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort(final int columnIndex, final short x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt(final int columnIndex, final int x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong(final int columnIndex, final long x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat(final int columnIndex, final float x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble(final int columnIndex, final double x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString(final int columnIndex, final String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate(final int columnIndex, final Date x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime(final int columnIndex, final Time x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x, final int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(final int columnIndex, final Object x, final int scaleOrLength) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(final int columnIndex, final Object x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNull(final String columnLabel) throws SQLException {
        // Label updates do not call findColumn, so an unknown label gets the read-only error
        // rather than a lookup failure.
        throw readOnly();
    }

    @Override
    public void updateBoolean(final String columnLabel, final boolean x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte(final String columnLabel, final byte x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort(final String columnLabel, final short x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt(final String columnLabel, final int x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong(final String columnLabel, final long x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat(final String columnLabel, final float x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble(final String columnLabel, final double x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(final String columnLabel, final BigDecimal x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString(final String columnLabel, final String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes(final String columnLabel, final byte[] x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate(final String columnLabel, final Date x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime(final String columnLabel, final Time x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(final String columnLabel, final Timestamp x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x, final int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x, final int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader x, final int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(final String columnLabel, final Object x, final int scaleOrLength) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(final String columnLabel, final Object x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRef(final int columnIndex, final Ref x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRef(final String columnLabel, final Ref x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(final int columnIndex, final Blob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(final String columnLabel, final Blob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(final int columnIndex, final Clob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(final String columnLabel, final Clob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateArray(final int columnIndex, final Array x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateArray(final String columnLabel, final Array x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId(final int columnIndex, final RowId x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId(final String columnLabel, final RowId x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString(final int columnIndex, final String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString(final String columnLabel, final String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(final int columnIndex, final NClob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(final String columnLabel, final NClob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(final int columnIndex, final SQLXML x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(final String columnLabel, final SQLXML x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(final String columnLabel, final Reader x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader x, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream reader, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(final String columnLabel, final InputStream reader, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(final String columnLabel, final Reader reader, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(final String columnLabel, final Reader reader, final long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(final String columnLabel, final Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(final String columnLabel, final InputStream reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(final int columnIndex, final Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(final String columnLabel, final Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(final String columnLabel, final Reader reader) throws SQLException {
        throw readOnly();
    }

    private Object value(final int columnIndex) throws SQLException {
        // checkColumn also checks the open state, so a closed copy reports that it is closed, and
        // a bad index reports the range, before any cursor error.
        checkColumn(columnIndex);
        // Any position outside 1..rows.length, whether before the first or after the last row, has
        // no current row.
        if (row < 1 || row > rows.length) throw new SQLException("No current row");
        final Object value = rows[row - 1][columnIndex - 1];
        // Only reached after both checks pass, so a failed read leaves wasNull as it was.
        wasNull = value == null;
        return value;
    }

    private void checkOpen() throws SQLException {
        if (closed) throw new SQLException("ResultSet is closed");
    }

    private void checkColumn(final int columnIndex) throws SQLException {
        checkOpen();
        // Bounds are 1 through the column count: with 4 columns, 0 and 5 fail.
        if (columnIndex < 1 || columnIndex > metaData.getColumnCount())
            throw new SQLException("Column index " + columnIndex + " out of range 1.." + metaData.getColumnCount());
    }

    private <T> T typed(final int columnIndex, final Class<T> type) throws SQLException {
        final Object value = value(columnIndex);
        // A value of another class is not converted, so for example a stored String read through
        // getArray throws.
        if (value == null || type.isInstance(value)) return type.cast(value);
        throw new SQLException("Can not convert " + value.getClass().getSimpleName() + " to " + type.getSimpleName());
    }

    private static SQLException readOnly() {
        // Returns the exception instead of throwing it so callers write throw readOnly(), which
        // lets the compiler see that each such method ends there.
        return new SQLFeatureNotSupportedException("MemoryResultSet is read-only");
    }

    private static String toString(final Object value) {
        // Bytes are decoded as UTF-8; invalid sequences become the replacement character rather
        // than an error.
        if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
        return value.toString();
    }

    private static boolean toBoolean(final Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // Any non-zero number is true, including 0.5 and NaN, since NaN != 0 holds.
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        final String s = toString(value).trim();
        // Only "true" in any case or exactly "1" after trimming count as true; "yes", "1.0" and ""
        // give false.
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    private static int toInt(final Object value) throws SQLException {
        final long res = toLong(value);
        // Round-trip test against int: 3000000000 casts to a different int and is rejected.
        if (res != (int) res) throw new SQLException("Out of range value for int: " + res);
        return (int) res;
    }

    /**
     * Decimals are cut towards zero, like JDBC drivers do.
     */
    private static long toLong(final Object value) throws SQLException {
        // Whole-number boxes are taken directly, without the string round trip below.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        try {
            // Other values go through toBigDecimal, are cut with RoundingMode.DOWN and must then
            // fit a long: Double 2.7 becomes 2, "-2.7" becomes -2, Boolean true becomes 1, and
            // 1e20 fails longValueExact with ArithmeticException, which is turned into
            // SQLException here.
            return toBigDecimal(value).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (final ArithmeticException e) {
            throw new SQLException("Out of range value for long: " + value, e);
        }
    }

    private static double toDouble(final Object value) throws SQLException {
        // Numbers of any class go through doubleValue, so a BigDecimal with more digits than a
        // double holds is rounded.
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        try {
            // Text is trimmed before parsing, so " 3.5 " gives 3.5; Double.parseDouble also
            // accepts forms such as "NaN" and "1e3".
            return Double.parseDouble(toString(value).trim());
        } catch (final NumberFormatException e) {
            throw new SQLException("Not a number: " + value, e);
        }
    }

    private static BigDecimal toBigDecimal(final Object value) throws SQLException {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof Boolean) return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        try {
            // Any other object is parsed from its text, so Double 0.1 becomes exactly 0.1 from its
            // string rather than its binary value, while text such as "abc" or "NaN" fails as not
            // a number.
            return new BigDecimal(toString(value).trim());
        } catch (final NumberFormatException e) {
            throw new SQLException("Not a number: " + value, e);
        }
    }
}
