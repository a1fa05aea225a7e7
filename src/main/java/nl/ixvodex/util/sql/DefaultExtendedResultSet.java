/*
 * Wraps a JDBC ResultSet so that every read feeds a byte-rate monitor, timestamps and booleans are
 * mapped to how the data source stores them, and query time and row counts are logged on close.
 * The wrapped set is installed through setNativeResultSet, and most methods simply forward to it.
 * Getters set wasNullValid and cursor moves clear it, so wasNull can refuse calls made before any
 * value was read on the current row. next counts rows and reports progress, while close swaps in a
 * closed placeholder, flushes the counters and logs the query. Row-level writes check read-only
 * mode and then notify the connection.
 */
package nl.ixvodex.util.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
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
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.io.UnsyncBufferedInputStream;

import org.apache.log4j.Logger;

/**
 * Wrapper around original JDBC {@link ResultSet}.
 */
public class DefaultExtendedResultSet implements ExtendedResultSet {

    private static final Logger log = Logger.getLogger(DefaultExtendedResultSet.class);
    /**
     * Threshold used by error: logging continues while errorCount is at most this value, so up to
     * eleven errors are logged per result set before the stop message.
     */
    private static final int MAX_ERROR_LOGS = 10;

    protected final DefaultExtendedConnection connection;
    protected final DefaultExtendedStatement statement;
    protected final CharsetDecoder charsetDecoder;
    protected final CharsetEncoder charsetEncoder;
    protected final Calendar calendar;
    /**
     * The raw offset in milliseconds of the data source time zone, without daylight-saving
     * changes; getLocalTime adds it after removing the offset of the JVM default zone.
     */
    protected final long timeZoneRawOffset;
    /**
     * When set, character streams are read from binary columns and decoded with charsetDecoder.
     */
    protected final boolean storeClobsAsBlobs;
    /**
     * When set, booleans are read as int, where non-zero means true, and are written as 1 or 0.
     */
    protected final boolean storeBooleansAsInts;
    protected final boolean roundTimeToSeconds;
    /**
     * True only after a getter has run since the last cursor move; wasNull throws while it is
     * false.
     */
    protected boolean wasNullValid = false;
    /**
     * Null until setNativeResultSet is called; after close it holds ClosedResultSet.INSTANCE,
     * which is what isClosed compares against.
     */
    protected ResultSet nativeResultSet = null;

    /**
     * May be null; logBytes then counts nothing at all, not even totalBytesRead.
     */
    private final SpeedMonitor readMonitor;
    /**
     * Scratch timestamp reused by both updateTimestamp methods so that no object is allocated per
     * update.
     */
    private final Timestamp tempTimestamp = new Timestamp(0);
    /**
     * Filled lazily by findColumn and cleared whenever a new native result set is installed.
     */
    private Names columnNames = null;
    /**
     * Filled on the first error call and then kept; an empty array means the lookup failed and is
     * not retried.
     */
    private String[] primaryKeyColumnNames = null;
    private int errorCount = 0;
    /**
     * Rows returned by next since setNativeResultSet was called; reported by close.
     */
    private int rowCount = 0;
    /**
     * Estimated bytes read in total, reported by getBytesRead and in the close log; bytesRead
     * below holds the part not yet passed to readMonitor.
     */
    private long totalBytesRead = 0;
    private int bytesRead = 0;
    /**
     * Long.MIN_VALUE means the progress timer has not started; next sets it on its first call that
     * has debug logging on.
     */
    private long debugNextRowNanoTime = Long.MIN_VALUE;

    /**
     * Copies the data source settings once, so that reads don't query the data source for each
     * value. The calendar uses the data source zone and is passed to the native getTimestamp. A
     * null charset leaves both coder fields null.
     */
    protected DefaultExtendedResultSet(final DefaultExtendedStatement statement) {
        if (statement == null) throw new IllegalArgumentException("statement == null");
        this.statement = statement;
        this.connection = statement.getConnection();
        final DefaultExtendedDataSource dataSource = connection.getDataSource();
        storeClobsAsBlobs = dataSource.isStoreClobsAsBlobs();
        storeBooleansAsInts = dataSource.isStoreBooleansAsInts();
        roundTimeToSeconds = dataSource.isRoundTimeToSeconds();
        calendar = new FastGregorianCalendar(dataSource.getTimeZone(), Locale.US);
        timeZoneRawOffset = dataSource.getTimeZone().getRawOffset();
        readMonitor = dataSource.getReadMonitor();

        final Charset charset = dataSource.getCharSet();
        if (charset != null) {
            charsetDecoder = charset.newDecoder();
            charsetEncoder = charset.newEncoder();
        } else {
            charsetDecoder = null;
            charsetEncoder = null;
        }
    }

    @Override
	public void updateLong(final int columnIndex, final long x) throws SQLException {
        nativeResultSet.updateLong(columnIndex, x);
    }

    @Override
    public boolean getBoolean(final int columnIndex) throws SQLException {
        // Counts one byte. With storeBooleansAsInts the column is read as an int, so 0 gives false
        // and any other value, such as 2 or -1, gives true.
        logBytes(1);
        wasNullValid = true;
        if (storeBooleansAsInts) {
            final int result = nativeResultSet.getInt(columnIndex);
            return result != 0;
        }
        return nativeResultSet.getBoolean(columnIndex);
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Refuses to answer before any getter has run on the current row; the answer itself comes
        // from the native set.
        if (!wasNullValid) throw new SQLException("Call resultSet.get.. before calling resultSet.wasNull()");
        return nativeResultSet.wasNull();
    }

    @Override
    public int getRow() throws SQLException {
        return nativeResultSet.getRow();
    }

    @Override
	public int getConcurrency() throws SQLException {
        return nativeResultSet.getConcurrency();
    }

    @Override
	public int getFetchSize() throws SQLException {
        return nativeResultSet.getFetchSize();
    }

    @Override
	public Ref getRef(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getRef(columnIndex);
    }

    @Override
    public final Date getDate(final int columnIndex) {
        // Dates and Times always throw, so callers must use timestamps, which go through the data
        // source calendar and time-zone handling.
        throw new UnsupportedOperationException("Dates not supported, use getTimestamp(asMillis)");
    }

    @Override
    public final Date getDate(final int columnIndex, final Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use getTimestamp(asMillis)");
    }

    @Override
	public DefaultExtendedStatement getStatement() {
        return statement;
    }

    @Override
	public boolean isFirst() throws SQLException {
        return nativeResultSet.isFirst();
    }

    @Override
    public boolean previous() throws SQLException {
        // Moving the cursor makes any earlier null state stale, so wasNull is blocked until the
        // next getter.
        wasNullValid = false;
        return nativeResultSet.previous();
    }

    @Override
	public void updateFloat(final int columnIndex, final float x) throws SQLException {
        nativeResultSet.updateFloat(columnIndex, x);
    }

    @Override
	public void updateBinaryStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        nativeResultSet.updateBinaryStream(columnIndex, x, length);
    }

    @Override
	public void updateRow() throws SQLException {
        // Refuses on a read-only data source before touching the row. The connection is told only
        // after the native update succeeds; if that call throws, afterInsertOrUpdate is skipped.
        checkWritable();
        nativeResultSet.updateRow();
        connection.afterInsertOrUpdate();
    }

    @Override
    public long getLong(final int columnIndex) throws SQLException {
        logBytes(8);
        wasNullValid = true;
        return nativeResultSet.getLong(columnIndex);
    }

    @Override
	public void updateRef(final int columnIndex, final Ref x) throws SQLException {
        nativeResultSet.updateRef(columnIndex, x);
    }

    @Override
	public void updateByte(final int columnIndex, final byte x) throws SQLException {
        nativeResultSet.updateByte(columnIndex, x);
    }

    @Override
	public void cancelRowUpdates() throws SQLException {
        nativeResultSet.cancelRowUpdates();
    }

    @Override
	public Reader getCharacterStream(final int columnIndex) throws SQLException {
        wasNullValid = true;
        // Reads the binary column and decodes it with the decoder of the data source charset, so
        // this path needs that charset set. A null stream gives null. Each read adds the number of
        // chars it returned, not bytes, through logBytes; -1 at end of stream adds nothing.
        if (storeClobsAsBlobs) {
            final InputStream in = nativeResultSet.getBinaryStream(columnIndex);
            if (in == null) return null;
            return new InputStreamReader(in, charsetDecoder) {
                @Override
                public int read(final char cbuf[], final int offset, final int length) throws IOException {
                    final int res = super.read(cbuf, offset, length);
                    if (res > 0) logBytes(res);
                    return res;
                }
            };
        }
        return nativeResultSet.getCharacterStream(columnIndex);
    }

    @Override
	public boolean absolute(final int row) throws SQLException {
        wasNullValid = false;
        return nativeResultSet.absolute(row);
    }

    @Override
	public boolean first() throws SQLException {
        return nativeResultSet.first();
    }

    @Override
	public void updateAsciiStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        nativeResultSet.updateAsciiStream(columnIndex, x, length);
    }

    @Override
	public void moveToInsertRow() throws SQLException {
        checkWritable();
        wasNullValid = false;
        nativeResultSet.moveToInsertRow();
    }

    @Override
	public SQLWarning getWarnings() throws SQLException {
        return nativeResultSet.getWarnings();
    }

    @Override
    public final void updateDate(final int columnIndex, final Date x) throws SQLException {
        throw new UnsupportedOperationException("Dates not supported, use updateTimestamp");
    }

    protected long roundTime(final long time) {
        // Returns time unchanged unless roundTimeToSeconds is set; otherwise DateUtils rounds it
        // to whole seconds.
        if (!roundTimeToSeconds) return time;
        return DateUtils.roundTimeToWholeSeconds(time);
    }

    protected long getLocalTime(final long time) {
        // Removes the offset of the JVM default zone at that instant, including daylight saving,
        // and adds the raw offset of the data source zone. For example, a default offset of
        // 3,600,000 and a raw offset of 0 turn 10,000,000 into 10,000,000 - 3,600,000 + 0 =
        // 6,400,000.
        final long offset = TimeZone.getDefault().getOffset(time);
        return (time - offset) + timeZoneRawOffset;
    }

    @Override
    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        wasNullValid = true;
        // Wraps the native stream in a buffered stream; every positive result of read(byte[], int,
        // int) is added to the byte counters.
        return new UnsyncBufferedInputStream(nativeResultSet.getBinaryStream(columnIndex)) {
            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                final int res = super.read(b, off, len);
                if (res > 0) logBytes(res);
                return res;
            }
        };
    }

    @Override
	public final Time getTime(final int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use getTimestamp(asMillis)");
    }

    @Override
	public final Time getTime(final int columnIndex, final Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use getTimestamp(asMillis)");
    }

    @Override
	public String getCursorName() throws SQLException {
        return nativeResultSet.getCursorName();
    }

    @Override
	public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {
        nativeResultSet.updateBytes(columnIndex, x);
    }

    @Override
	public boolean last() throws SQLException {
        return nativeResultSet.last();
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        wasNullValid = true;
        // Counts eight bytes and reads through the data source calendar, so the stored value is
        // interpreted in the data source zone.
        logBytes(8);
        return nativeResultSet.getTimestamp(columnIndex, calendar);
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {
        // The given calendar is not used; the data source calendar applies in every case.
        return getTimestamp(columnIndex);
    }

    @Override
    public final Timestamp getTimestamp(final String columnName, final Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    @Override
    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {
        // Mirrors getBoolean: true is stored as 1 and false as 0 when booleans are kept as ints.
        if (storeBooleansAsInts) nativeResultSet.updateInt(columnIndex, x ? 1 : 0);
        else nativeResultSet.updateBoolean(columnIndex, x);
    }

    @Override
	public void beforeFirst() throws SQLException {
        nativeResultSet.beforeFirst();
    }

    @Override
	public int getFetchDirection() throws SQLException {
        return nativeResultSet.getFetchDirection();
    }

    @Override
	public void updateDouble(final int columnIndex, final double x) throws SQLException {
        nativeResultSet.updateDouble(columnIndex, x);
    }

    @Override
	public void setFetchDirection(final int direction) throws SQLException {
        nativeResultSet.setFetchDirection(direction);
    }

    @Override
	public boolean rowDeleted() throws SQLException {
        return nativeResultSet.rowDeleted();
    }

    @Override
	public void moveToCurrentRow() throws SQLException {
        wasNullValid = false;
        nativeResultSet.moveToCurrentRow();
    }

    @Override
	public void insertRow() throws SQLException {
        checkWritable();
        wasNullValid = false;
        nativeResultSet.insertRow();
        connection.afterInsertOrUpdate();
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
        wasNullValid = true;
        logBytes(8);
        return nativeResultSet.getBigDecimal(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {
        wasNullValid = true;
        logBytes(8);
        return nativeResultSet.getBigDecimal(columnIndex, scale);
    }

    @Override
	public URL getURL(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getURL(columnIndex);
    }

    @Override
    public final URL getURL(final String columnName) throws SQLException {
        return getURL(findColumn(columnName));
    }

    @Override
	public boolean isAfterLast() throws SQLException {
        wasNullValid = true;
        return nativeResultSet.isAfterLast();
    }

    @Override
    public short getShort(final int columnIndex) throws SQLException {
        wasNullValid = true;
        logBytes(2);
        return nativeResultSet.getShort(columnIndex);
    }

    @Override
	public void updateInt(final int columnIndex, final int x) throws SQLException {
        nativeResultSet.updateInt(columnIndex, x);
    }

    @Override
	public void clearWarnings() throws SQLException {
        nativeResultSet.clearWarnings();
    }

    @Override
	public void updateCharacterStream(final int columnIndex, final Reader x, final int length) throws SQLException {
        nativeResultSet.updateCharacterStream(columnIndex, x, length);
    }

    @Override
	public Blob getBlob(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getBlob(columnIndex);
    }

    @Override
	public void refreshRow() throws SQLException {
        nativeResultSet.refreshRow();
    }

    @Override
    public final void updateTime(final int columnIndex, final Time x) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use updateTimestamp");
    }

    @Override
	public void updateArray(final int columnIndex, final Array x) throws SQLException {
        nativeResultSet.updateArray(columnIndex, x);
    }

    @Override
	public RowId getRowId(final int columnIndex) throws SQLException {
        wasNullValid = true;
        logBytes(8);
        return nativeResultSet.getRowId(columnIndex);
    }

    @Override
	public void updateRowId(final int columnIndex, final RowId x) throws SQLException {
        nativeResultSet.updateRowId(columnIndex, x);
    }

    @Override
	public int getHoldability() throws SQLException {
        return nativeResultSet.getHoldability();
    }

    @Override
	public void updateObject(final int columnIndex, final Object x) throws SQLException {
        nativeResultSet.updateObject(columnIndex, x);
    }

    @Override
	public void updateObject(final int columnIndex, final Object x, final int scale) throws SQLException {
        nativeResultSet.updateObject(columnIndex, x, scale);
    }

    @Override
	public void updateNull(final int columnIndex) throws SQLException {
        nativeResultSet.updateNull(columnIndex);
    }

    @Override
    public void close() {
        // The native set is kept in a local variable because the field is replaced first. A second
        // close returns at once, and any later call lands on the closed placeholder.
        final ResultSet nativeResultSet = this.nativeResultSet;
        if (this.nativeResultSet == ClosedResultSet.INSTANCE) return;
        this.nativeResultSet = ClosedResultSet.INSTANCE;

        // Elapsed time runs from the start of statement execution, so it includes fetching every
        // row. Clamping it to 1 keeps the rate calculation below from dividing by zero.
        long nanos = System.nanoTime() - statement.getExecutionStartTimeNanos();
        if (nanos <= 0) nanos = 1;
        connection.getDataSource().logQueryNanos(nanos, rowCount);
        // Rounds nanoseconds to the nearest millisecond: 1,499,999 ns gives (1,499 + 500) / 1000 =
        // 1 ms, and 1,500,000 ns gives 2 ms.
        final long millis = (nanos / 1000 + 500) / 1000;
        // A message is built only when debug is on or the query was slow. Statements without SQL,
        // and those containing "WHERE 1 = 2", are skipped.
        if ((log.isDebugEnabled() || millis >= connection.getDataSource().getLogQueryMinimalExecutionMillis())
                && statement.getSql() != null && !statement.getSql().contains("WHERE 1 = 2")) {
            // The rate is in bytes per second: 2,000,000 bytes in 500,000,000 ns gives 2,000,000 *
            // 1,000,000,000 / 500,000,000 = 4,000,000 bytes/s.
            final String msg;
            if (rowCount == 0) msg = "no rows found in " + millis + " ms" + " for sql " + statement.getSqlWithParameters();
            else msg = rowCount + " rows (" + ByteSize.toString(totalBytesRead) + ") in " + millis + " ms " +
                    ByteSize.toString((totalBytesRead * 1000 * 1000 * 1000) / nanos) + "/s for sql " + statement.getSqlWithParameters();
            // Slow queries go to info and the rest to debug, using the same threshold as the check
            // above.
            if (millis >= connection.getDataSource().getLogQueryMinimalExecutionMillis())
                log.info(msg);
            else
                log.debug(msg);
        }
        // Passes on the remainder that logBytes held back below its 1000-byte threshold. The
        // counters are reset so that a reused wrapper starts from zero, while rowCount is reset by
        // setNativeResultSet instead.
        if (bytesRead > 0) readMonitor.logBytes(bytesRead);
        bytesRead = 0;
        totalBytesRead = 0;
        errorCount = 0;
        // If the native close fails, the connection is marked dead. The debug message is written
        // only while the connection is not yet marked dead.
        try {
            nativeResultSet.close();
        } catch (final Exception e) {
            if (!connection.isDead() && log.isDebugEnabled()) log.debug(e.getMessage(), e);
            connection.markDead();
        }
    }

    @Override
	public boolean rowInserted() throws SQLException {
        return nativeResultSet.rowInserted();
    }

    @Override
    public Clob getClob(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getClob(columnIndex);
    }

    @Override
	public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {
        nativeResultSet.updateBigDecimal(columnIndex, x);
    }

    @Override
	public int getType() throws SQLException {
        return nativeResultSet.getType();
    }

    @Override
    public boolean next() throws SQLException {
        // Checks for interruption before touching the native set, and clears wasNullValid because
        // the row changes.
        connection.checkInterrupted();
        wasNullValid = false;
        try {
            final boolean next = nativeResultSet.next();
            if (next) rowCount++;
            if (log.isDebugEnabled() && statement.getSql() != null && !statement.getSql().contains("WHERE 1 = 2")) {
                // The first call with debug logging starts a timer. After that, whenever more than
                // five seconds have passed, a progress line with the row count and elapsed time is
                // logged and the timer restarts.
                if (debugNextRowNanoTime == Long.MIN_VALUE) debugNextRowNanoTime = System.nanoTime();
                else if (System.nanoTime() - debugNextRowNanoTime > 5 * 1000 * 1000 * 1000L) {
                    final long nanos = System.nanoTime() - statement.getExecutionStartTimeNanos();
                    log.debug(rowCount + " rows read so far in " + (nanos / 1000 / 1000) + " ms" + " for sql " + statement.getSqlWithParameters());
                    debugNextRowNanoTime = System.nanoTime();
                }
            }
            return next;
        } catch (final SQLRecoverableException e) {
            connection.markDead();
            throw e;
        } catch (final Exception e) {
            throw new SQLException(ExceptionUtils.getMessage(e), e);
        }
    }

    @Override
    public int getInt(final int columnIndex) throws SQLException {
        // Counts four bytes per int read.
        logBytes(4);
        wasNullValid = true;
        return nativeResultSet.getInt(columnIndex);
    }

    @Override
	public void updateBlob(final int columnIndex, final Blob x) throws SQLException {
        nativeResultSet.updateBlob(columnIndex, x);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return nativeResultSet.getMetaData();
    }

    @Override
	public boolean rowUpdated() throws SQLException {
        return nativeResultSet.rowUpdated();
    }

    @Override
    public Array getArray(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getArray(columnIndex);
    }

    @Override
    public byte getByte(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getByte(columnIndex);
    }

    @Override
    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getAsciiStream(columnIndex);
    }

    @Override
    public double getDouble(final int columnIndex) throws SQLException {
        logBytes(8);
        wasNullValid = true;
        return nativeResultSet.getDouble(columnIndex);
    }

    /**
     * Updates the column with the timestamp.
     * Throws when the timestamp lies outside the supported timestamp period of the data source.
     */
    @Override
	public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException {
        // Checks that the value lies within the supported period of the data source; a null value
        // writes SQL NULL.
        if (x != null && !connection.getDataSource().getSupportedTimeStampPeriod().contains(x))
            throw new SQLException(x + " not supported");
        if (x == null) nativeResultSet.updateNull(columnIndex);
        else {
            // x.getTime() is read before tempTimestamp is overwritten. This matters when x is
            // tempTimestamp itself, as it is when the long overload calls this method.
            tempTimestamp.setTime(getLocalTime(x.getTime()));
            nativeResultSet.updateTimestamp(columnIndex, tempTimestamp);
        }
    }

    @Override
	public void updateTimestamp(final int columnIndex, final long time) throws SQLException {
        // Long.MIN_VALUE means NULL and skips the period check; any other value is checked here
        // and again in the Timestamp overload.
        if (time != Long.MIN_VALUE && !connection.getDataSource().getSupportedTimeStampPeriod().contains(time))
            throw new SQLException(new java.util.Date(time) + " not supported");
        tempTimestamp.setTime(time);
        updateTimestamp(columnIndex, (time == Long.MIN_VALUE) ? null : tempTimestamp);
    }

    @Override
	public long getTimeStampAsMillis(final int columnIndex) throws SQLException {
        // The default of Long.MIN_VALUE matches the NULL marker that updateTimestamp(long)
        // accepts.
        return getTimeStampAsMillis(columnIndex, Long.MIN_VALUE);
    }

    @Override
	public long getTimeStampAsMillis(final int columnIndex, final long defaultTime) throws SQLException {
        // A null timestamp returns defaultTime; otherwise the milliseconds read through the data
        // source calendar are returned.
        final Timestamp timestamp = getTimestamp(columnIndex);
        if (timestamp == null) return defaultTime;
        return timestamp.getTime();
    }

    @Override
	public byte getByte(final int columnIndex, final byte defaultValue) throws SQLException {
        // JDBC getters return 0 for SQL NULL, so wasNull is consulted only when the result is 0. A
        // non-zero value can't be NULL and skips the extra call.
        final byte res = getByte(columnIndex);
        return (res == 0 && wasNull()) ? defaultValue : res;
    }

    @Override
	public short getShort(final int columnIndex, final short defaultValue) throws SQLException {
        final short res = getShort(columnIndex);
        return (res == 0 && wasNull()) ? defaultValue : res;
    }

    @Override
	public int getInt(final int columnIndex, final int defaultValue) throws SQLException {
        final int res = getInt(columnIndex);
        return (res == 0 && wasNull()) ? defaultValue : res;
    }

    @Override
	public long getLong(final int columnIndex, final long defaultValue) throws SQLException {
        final long res = getLong(columnIndex);
        return (res == 0 && wasNull()) ? defaultValue : res;
    }

    @Override
	public float getFloat(final int columnIndex, final float defaultValue) throws SQLException {
        final float res = getFloat(columnIndex);
        return (res == 0 && wasNull()) ? defaultValue : res;
    }

    @Override
	public double getDouble(final int columnIndex, final double defaultValue) throws SQLException {
        final double res = getDouble(columnIndex);
        return (res == 0 && wasNull()) ? defaultValue : res;
    }

    @Override
	public void updateClob(final int columnIndex, final Clob x) throws SQLException {
        nativeResultSet.updateClob(columnIndex, x);
    }

    @Override
	public boolean isBeforeFirst() throws SQLException {
        return nativeResultSet.isBeforeFirst();
    }

    @Override
	public void deleteRow() throws SQLException {
        checkWritable();
        // Like updateRow, a delete is refused in read-only mode and is reported to the connection
        // only after it succeeds.
        nativeResultSet.deleteRow();
        connection.afterInsertOrUpdate();
    }

    @Override
	public void afterLast() throws SQLException {
        nativeResultSet.afterLast();
    }

    @Override
	public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getUnicodeStream(columnIndex);
    }

    @Override
	public byte[] getBytes(final int columnIndex) throws SQLException {
        wasNullValid = true;
        // Counts the size estimated by getLobSize rather than the raw array length; a null value
        // counts as length 0, which is 8 bytes.
        final byte[] res = nativeResultSet.getBytes(columnIndex);
        logBytes(getLobSize((res == null) ? 0 : res.length));
        return res;
    }

    @Override
	public void updateString(final int columnIndex, final String x) throws SQLException {
        nativeResultSet.updateString(columnIndex, x);
    }

    @Override
	public float getFloat(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getFloat(columnIndex);
    }

    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getObject(columnIndex);
    }

    @Override
    public Object getObject(final int columnIndex, final Map<String, Class<?>> map) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getObject(columnIndex, map);
    }

    @Override
	public void setFetchSize(final int rows) throws SQLException {
        nativeResultSet.setFetchSize(rows);
    }

    @Override
	public boolean isLast() throws SQLException {
        return nativeResultSet.isLast();
    }

    @Override
	public void updateShort(final int columnIndex, final short x) throws SQLException {
        nativeResultSet.updateShort(columnIndex, x);
    }

    @Override
    public String getString(final int columnIndex) throws SQLException {
        wasNullValid = true;
        // Counts one byte on every call and then one per character, so NULL counts 1 and "abc"
        // counts 4.
        final String res = nativeResultSet.getString(columnIndex);
        logBytes(1);
        if (res == null) return null;
        logBytes(res.length());
        return res;
    }

    @Override
	public final int findColumn(final String columnName) throws SQLException {
        // Rejects a null name with IllegalArgumentException; the actual lookup is done by the
        // Names object that the data source builds for this result set.
        if (columnName == null) throw new IllegalArgumentException("columnName == null");
        // Column names are looked up once per query and then cached.
        if (columnNames == null) columnNames = connection.getDataSource().getResultSetColumnNames(this);
        return columnNames.find(columnName);
    }

    @Override
	public boolean relative(final int rows) throws SQLException {
        wasNullValid = false;
        return nativeResultSet.relative(rows);
    }

    @Override
	public final boolean isBlobHandleSupported() throws SQLException {
        return connection.getDataSource().isBlobHandleSupported();
    }

    @Override
	public long getBlobHandle(@SuppressWarnings("unused") final int columnIndex) throws SQLException {
        // This class always throws; isBlobHandleSupported reports the data source setting.
        throw new UnsupportedOperationException("blob handles not supported for " + connection.getDataSource().getDatabaseTypeName());
    }

    @Override
	public long getBlobSize(final int columnIndex) throws SQLException {
        // Reads the whole value through getBytes, so the estimated size is counted as read as
        // well; NULL gives 0.
        final byte[] bytes = getBytes(columnIndex);
        return (bytes == null) ? 0 : bytes.length;
    }

    @Override
	public boolean isClosed() throws SQLException {
        // Closed means only that close has swapped in the placeholder; a native set closed
        // elsewhere still reports false here.
        return nativeResultSet == ClosedResultSet.INSTANCE;
    }

    @Override
	public void updateNString(final int columnIndex, final String nString) throws SQLException {
        nativeResultSet.updateNString(columnIndex, nString);
    }

    @Override
	public void updateNClob(final int columnIndex, final NClob nClob) throws SQLException {
        nativeResultSet.updateNClob(columnIndex, nClob);
    }

    @Override
	public NClob getNClob(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getNClob(columnIndex);
    }

    @Override
	public SQLXML getSQLXML(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getSQLXML(columnIndex);
    }

    @Override
	public void updateSQLXML(final int columnIndex, final SQLXML xmlObject) throws SQLException {
        nativeResultSet.updateSQLXML(columnIndex, xmlObject);
    }

    @Override
    public String getNString(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getNString(columnIndex);
    }

    @Override
	public Reader getNCharacterStream(final int columnIndex) throws SQLException {
        wasNullValid = true;
        return nativeResultSet.getNCharacterStream(columnIndex);
    }

    @Override
	public void updateNCharacterStream(final int columnIndex, final Reader x, final long length) throws SQLException {
        nativeResultSet.updateNCharacterStream(columnIndex, x, length);
    }

    @Override
	public void updateAsciiStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        nativeResultSet.updateAsciiStream(columnIndex, x, length);
    }

    @Override
	public void updateBinaryStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        nativeResultSet.updateBinaryStream(columnIndex, x, length);
    }

    @Override
	public void updateCharacterStream(final int columnIndex, final Reader x, final long length) throws SQLException {
        nativeResultSet.updateCharacterStream(columnIndex, x, length);
    }

    @Override
	public void updateBlob(final int columnIndex, final InputStream inputStream, final long length) throws SQLException {
        nativeResultSet.updateBlob(columnIndex, inputStream, length);
    }

    @Override
	public void updateClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        nativeResultSet.updateClob(columnIndex, reader, length);
    }

    @Override
	public void updateNClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        nativeResultSet.updateNClob(columnIndex, reader, length);
    }

    @Override
	public void updateNCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        nativeResultSet.updateNCharacterStream(columnIndex, x);
    }

    @Override
	public void updateAsciiStream(final int columnIndex, final InputStream x) throws SQLException {
        nativeResultSet.updateAsciiStream(columnIndex, x);
    }

    @Override
	public void updateBinaryStream(final int columnIndex, final InputStream x) throws SQLException {
        nativeResultSet.updateBinaryStream(columnIndex, x);
    }

    @Override
	public void updateCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        nativeResultSet.updateCharacterStream(columnIndex, x);
    }

    @Override
	public void updateBlob(final int columnIndex, final InputStream inputStream) throws SQLException {
        nativeResultSet.updateBlob(columnIndex, inputStream);
    }

    @Override
	public void updateClob(final int columnIndex, final Reader reader) throws SQLException {
        nativeResultSet.updateClob(columnIndex, reader);
    }

    @Override
	public void updateNClob(final int columnIndex, final Reader reader) throws SQLException {
        nativeResultSet.updateNClob(columnIndex, reader);
    }

    @Override
	public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException {
        return nativeResultSet.getObject(columnIndex, type);
    }

    @Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {
        return nativeResultSet.unwrap(iface);
    }

    @Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return nativeResultSet.isWrapperFor(iface);
    }

    public DefaultExtendedConnection getConnection() {
        return connection;
    }

    protected final ResultSet getNativeResultSet() {
        return nativeResultSet;
    }

    protected void setNativeResultSet(final ResultSet nativeResultSet) throws SQLException {
        // Resets the per-query state so that the wrapper can be reused for another execution. The
        // byte and error counters are reset by close instead.
        debugNextRowNanoTime = Long.MIN_VALUE;
        wasNullValid = false;
        this.nativeResultSet = nativeResultSet;
        rowCount = 0;
        columnNames = null;
    }

    @Override
	public void error(final Throwable e) {
        // Interruptions and recoverable connection errors are refused with
        // IllegalArgumentException rather than being logged as row errors.
        if (e instanceof SQLRecoverableException) throw new IllegalArgumentException("e instanceof SQLRecoverableException");
        if (e instanceof InterruptedException) throw new IllegalArgumentException("e instanceof InterruptedException");
        if (e instanceof Interruption) throw new IllegalArgumentException("e instanceof Interrupted");
        if (errorCount > MAX_ERROR_LOGS) return;

        // The primary key of the table of the first column is looked up once. On any failure the
        // empty array ends up in the field, so the lookup is not repeated and no key values are
        // logged.
        if (primaryKeyColumnNames == null) {
            try {
                primaryKeyColumnNames = SqlUtils.getPrimaryKeys(connection, getMetaData().getTableName(1));
            } catch (final Exception e1) {
                primaryKeyColumnNames = StringArrayUtils.EMPTY_ARRAY;
            }
        }
        final StringBuilder keys = new StringBuilder(20);
        // Appends the current row's value for each key column. A value that can't be read is
        // skipped, and only its ", primary key " prefix remains.
        for (final String primaryKeyColumnName : primaryKeyColumnNames) {
            keys.append(", primary key ");
            try {
                final String key = getObject(primaryKeyColumnName).toString();
                keys.append(primaryKeyColumnName + '=' + key + ' ');
            } catch (final Exception e1) {
                // ignore
            }
        }
        log.error(ExceptionUtils.getMessage(e) + " while reading result set " + statement.getSqlWithParameters() + " for row " + keys, e);
        // With errorCount starting at 0, calls at counts 0 through 10 log an error. The eleventh
        // error raises the count to 11, writes the stop message once, and every later call returns
        // at the top.
        errorCount++;
        if (errorCount <= MAX_ERROR_LOGS) return;
        log.error("Stop logging result set errors, too many errors");
    }

    @Override
	public long getBytesRead() {
        return totalBytesRead;
    }

    private void checkWritable() {
        // Only row-level writes call this: updateRow, insertRow, deleteRow and moveToInsertRow.
        if (connection.getDataSource().isReadOnly()) throw new IllegalStateException(connection.getDataSource() + " is read-only");
    }

    protected final void logBytes(final int bytes) {
        // Batches counts and passes them to readMonitor only once at least 1000 are pending. For
        // example, 999 pending plus 4 gives 1003, which is logged before the counter resets to 0.
        if (readMonitor == null) return;
        totalBytesRead += bytes;
        bytesRead += bytes;
        if (bytesRead < 1000) return;
        readMonitor.logBytes(bytesRead);
        bytesRead = 0;
    }

    private static int getLobSize(final int length) {
        // Estimates the bytes a large object takes. Length 0 gives 8; 50 gives 100 - 42 + 50 =
        // 108; 1000 gives 1500 + 8 = 1508; 5000 needs two 4096-byte pages, giving 8192 + 8 = 8200.
        if (length == 0) return 8;
        if (length < 100) return 100 - 42 + length;
        if (length < 4096) return (length * 3) / 2 + 8;
        final int pageSize = 4096;
        // Rounds up to whole pages: 8192 fills exactly two pages, while 8193 needs three.
        final int pageCount = (length % pageSize == 0) ? length / pageSize : length / pageSize + 1;
        return pageCount * pageSize + 8;
    }

}
