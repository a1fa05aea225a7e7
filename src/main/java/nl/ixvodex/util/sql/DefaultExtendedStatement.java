/*
 * Wraps one native JDBC statement and forwards calls to it while keeping its own records. The
 * native statement is a prepared statement built from the key's SQL, or a plain Statement when the
 * key has no SQL. Each parameter setter passes the value to the driver and also records a copy, a
 * length and an SQL type in parallel arrays. Those arrays feed error messages through
 * getSqlWithParameters and the batch size estimate behind executeBatchWhenBufferFull. Execute
 * methods bracket the driver call with beforeExecute and afterExecute or afterInsertOrUpdate, and
 * turn failures into Interruption, a dead-connection mark or an SQLException carrying the SQL.
 * close resets the statement and hands it to connection.poolStatement, reopen readies it for
 * reuse, and closePermanent releases the driver object.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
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
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Besides tempTimestamp, the parameter arrays, batch counters, charset coders and the single
 * reused result set wrapper are unsynchronized mutable state. Only interruptedThread is volatile.
 */
public class DefaultExtendedStatement implements ExtendedPreparedStatement, ExtendedStatement {
    private static final Logger log = Logger.getLogger(DefaultExtendedStatement.class);

    /**
     * Both coders are built from the data source charset and are null when it has none, so the
     * blob path of setClob(int, String) needs a configured charset.
     */
    protected final CharsetDecoder charsetDecoder;
    protected final CharsetEncoder charsetEncoder;
    /**
     * A GMT calendar passed to the driver with every timestamp, so the stored values do not depend
     * on the JVM's default time zone.
     */
    protected Calendar calendarUsedForStorage;

    protected DefaultExtendedConnection connection;
    /**
     * For a prepared key this is the same object as nativePreparedStatement. closePermanent
     * replaces it with ClosedStatement.INSTANCE, which close and closePermanent test for.
     */
    protected Statement nativeStatement;
    private final PreparedStatement nativePreparedStatement;
    /**
     * Holds the SQL after the data source's preprocessor has run. For a plain statement
     * preprocessSql replaces it on every call, so it names the last statement sent.
     */
    private String nativeSql;

    protected final StatementKey key;
    /**
     * Reused scratch value for rounding and for setTimestamp(int, long); the driver gets a copy
     * (see setNativeTimestamp). That makes an instance unsafe to share between threads.
     */
    protected final Timestamp tempTimestamp = new Timestamp(0);

    /**
     * A single wrapper, created on the first query and rebound to each new native result set by
     * getExtendedResultSet. A caller must finish with one result before starting the next query.
     */
    private DefaultExtendedResultSet currentResultSet = null;
    private boolean closed = false;
    private String sql = null;
    /**
     * Stored and returned as is by setStackTrace and getStackTrace; nothing else in this class
     * reads it.
     */
    private StackTraceElement[] stackTrace = null;

    /**
     * Parallel arrays indexed by parameterIndex - 1, sized by the '?' count of the native SQL and
     * null for a plain statement. They only record what was sent, for messages and size
     * accounting. Primitive values go to parameterLongs or parameterDoubles, other values to
     * parameterObjects.
     */
    protected final Object[] parameterObjects;
    protected final long[] parameterLongs;
    protected final double[] parameterDoubles;
    /**
     * Per-parameter size estimate: bytes or chars for arrays and strings, 8 for longs and
     * timestamps, 4 for ints, the given length for streams, and 0 for null. A 0 makes
     * getParameterAsString print NULL.
     */
    protected final long[] parameterLengths;
    /**
     * When parameterObjects holds nothing at an index, this type selects which primitive array
     * getParameterAsString reads.
     */
    protected final int[] parameterTypes; // SqlTypes

    /**
     * Sum of parameterLengths over the rows added with addBatch() since the last executeBatch or
     * clearBatch. executeBatchWhenBufferFull compares it with 1 MiB.
     */
    private long batchMemorySize = 0;
    /**
     * Counts the rows queued in the driver's batch. When it is zero, clearBatch and executeBatch
     * skip the driver.
     */
    private int batchRowCount = 0;

    /**
     * Filled lazily by findParameter from the data source for the current sql.
     */
    private Names parameterNames = null;

    /**
     * Set by beforeExecute. It holds Long.MIN_VALUE until the first execution, and again after
     * reopen.
     */
    private long executionStartTimeNanos = Long.MIN_VALUE;
    /**
     * Raised by afterInsertOrUpdate, and for batches once per returned update count. Together with
     * the nanosecond total it decides whether close writes a timing log line.
     */
    private int insertAndUpdateCount = 0;
    private long totalExecuteInsertAndUpdateNano = 0;

    /**
     * Volatile, so a value written by one thread through setInterruptedThread is seen by the
     * thread running the statement. A recoverable SQL error on the registered thread is reported
     * as Interruption rather than marking the connection dead.
     */
    protected volatile Thread interruptedThread = null;

    /**
     * Builds the native statement at once, so driver failures surface here. The key's sql picks
     * the mode. Null gives a plain Statement with no parameter arrays. Otherwise the SQL is
     * preprocessed and prepared, and the arrays are sized from the processed text, sharing the
     * shared empty arrays when there are no parameters.
     */
    public DefaultExtendedStatement(DefaultExtendedConnection connection, StatementKey key) throws SQLException {
        if (connection == null) throw new IllegalArgumentException("connection == null");
        if (key == null) throw new IllegalArgumentException("key == null");

        this.calendarUsedForStorage = new GregorianCalendar(TimeZoneUtils.GMT);
        this.connection = connection;
        this.key = key;

        sql = key.sql;
        if (sql == null) {
            nativeSql = null;
            nativeStatement = createNativeUnpreparedStatement();
            nativePreparedStatement = null;
            parameterObjects = null;
            parameterLongs = null;
            parameterDoubles = null;
            parameterLengths = null;
            parameterTypes = null;
        } else {
            //noinspection deprecation
            nativeSql = connection.getDataSource().getSqlPreprocessor().process(sql);
            nativePreparedStatement = createNativePreparedStatement();
            nativeStatement = nativePreparedStatement;
            // Counts on nativeSql rather than sql because that is the text the driver numbers
            // parameters in. For example, "a=? and b=?" gives 2, so the valid indexes are 1 and 2.
            final int parameterCount = TextUtils.countChar(nativeSql, '?');
            parameterObjects = parameterCount == 0 ? ObjectArrayUtils.EMPTY_ARRAY : new Object[parameterCount];
            parameterLongs = parameterCount == 0 ? LongArrayUtils.EMPTY_ARRAY : new long[parameterCount];
            parameterDoubles = parameterCount == 0 ? DoubleArrayUtils.EMPTY_ARRAY : new double[parameterCount];
            parameterLengths = parameterCount == 0 ? LongArrayUtils.EMPTY_ARRAY : new long[parameterCount];
            parameterTypes = parameterCount == 0 ? IntArrayUtils.EMPTY_ARRAY : new int[parameterCount];
        }

        // The coders are created per statement instance, because a CharsetEncoder or
        // CharsetDecoder keeps internal state during an operation.
        final Charset charset = connection.getDataSource().getCharSet();
        if (charset != null) {
            charsetDecoder = charset.newDecoder();
            charsetEncoder = charset.newEncoder();
        } else {
            charsetDecoder = null;
            charsetEncoder = null;
        }
    }

    /**
     * Protected and overridable. getExtendedResultSet calls it at most once per instance, because
     * currentResultSet is never reset to null.
     */
    protected DefaultExtendedResultSet createExtendedResultSet() throws SQLException {
        return new DefaultExtendedResultSet(this);
    }

    /**
     * Chooses by the key, not by the closed flag. A plain statement goes through the closed checks
     * of getNativeUnpreparedStatement; a prepared one goes through getNativePreparedStatement,
     * which throws when closed.
     */
    protected Statement getNativeStatement() throws SQLException {
        return key.sql == null
                ? getNativeUnpreparedStatement()
                : getNativePreparedStatement();
    }

    protected Statement getNativeUnpreparedStatement() throws SQLException {
        if (key.getSql() != null)
            throw new UnsupportedOperationException("Do not specify a sql string for a prepared statement");
        // After close, or once the connection is closed, callers get ClosedStatement.INSTANCE
        // instead of the driver object.
        if (closed) return ClosedStatement.INSTANCE;
        if (connection.isClosed()) return ClosedStatement.INSTANCE;
        return nativeStatement;
    }

    protected PreparedStatement getNativePreparedStatement() throws SQLException {
        if (key.getSql() == null)
            throw new UnsupportedOperationException("This is not a prepared statement");
        // Unlike the plain path, this throws an SQLException naming the SQL once the statement is
        // closed.
        if (closed) throw new SQLException("Statement is closed " + key.getSql());

        // Checked only with assertions enabled: the prepared statement must belong to the
        // connection's current native connection.
        assert nativePreparedStatement.getConnection() == connection.getNativeConnection();
        return nativePreparedStatement;
    }

    /**
     * Runs before setters, batch changes and new queries. An open result set from a previous query
     * is logged as an error and closed, because the shared wrapper is about to be reused.
     */
    protected void checkResultSetClosed() throws SQLException {
        if (currentResultSet != null && !currentResultSet.isClosed()) {
            log.error("ResultSet returned by previous call to preparedStatement.executeQuery" +
                    " should be closed before resetting parameters or calling executeQuery" +
                    " again:" + sql);
            currentResultSet.close();
        }
    }

    protected PreparedStatement createNativePreparedStatement() throws SQLException {
        final Connection nativeConnection = connection.getNativeConnection();
        switch (key.constructorType) {
            case 0:
                return nativeConnection.prepareStatement(nativeSql);

            case 1:
                return nativeConnection.prepareStatement(nativeSql, key.autoGeneratedKeys);

            case 2:
                return nativeConnection.prepareStatement(nativeSql, key.resultSetType, key.resultSetConcurrency);


            case 3:
                return nativeConnection.prepareStatement(nativeSql, key.resultSetType, key.resultSetConcurrency, key.resultSetHoldability);

            case 4:
                return nativeConnection.prepareStatement(nativeSql, key.columnIndexes);

            case 5:
                return nativeConnection.prepareStatement(nativeSql, key.columnNames);

            default:
                throw new RuntimeException("Unknown constructor type:" + key.constructorType);
        }
    }

    /**
     * The plain statement uses its own numbering: 0 is the default, 1 adds type and concurrency,
     * and 2 adds holdability. A constructorType of 1 therefore means something different here than
     * for a prepared key.
     */
    protected Statement createNativeUnpreparedStatement() throws SQLException {
        final Connection nativeConnection = connection.getNativeConnection();
        switch (key.constructorType) {
            case 0:
                return nativeConnection.createStatement();

            case 1:
                return nativeConnection.createStatement(key.resultSetType, key.resultSetConcurrency);

            case 2:
                return nativeConnection.createStatement(key.resultSetType, key.resultSetConcurrency, key.resultSetHoldability);

            default:
                throw new RuntimeException("Unknown constructor type:" + key.constructorType);
        }
    }

    /**
     * Write path shared by the execute methods. It rejects a read-only data source, checks the
     * connection for interruption, notifies the execute-update listener, times the call, and
     * counts it with afterInsertOrUpdate.
     */
    public int executeUpdate() throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
        try {
            beforeExecute();
            final int res = getNativePreparedStatement().executeUpdate();
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            // Thread.interrupted() clears the interrupt flag while testing it. A recoverable
            // failure with no interrupt, on a thread not registered as interruptedThread, is taken
            // as a lost connection: the connection is marked dead and the original exception is
            // rethrown. Otherwise the failure is reported as Interruption.
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            // Other SQL errors get the SQL with its bound values appended, for example ":update t
            // set a=[x] where b=[NULL]". They become SQLUniqueConstraintViolationException when
            // isUniqueConstraintViolation returns true.
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        } catch (Exception e) {
            // Any other exception is wrapped the same way, unless the thread was interrupted.
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        }
    }

    /**
     * Queues the current parameter values in the driver's batch. The call is timed by
     * beforeExecute but finished with afterExecute, so queued rows are not counted as executions
     * until executeBatch.
     */
    public void addBatch() throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
        try {
            beforeExecute();
            getNativePreparedStatement().addBatch();
            afterExecute();
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        }
        // Reached only on success. For example, a row holding a 10-char string and an int adds 10
        // + 4 = 14 to batchMemorySize.
        batchMemorySize += LongArrayUtils.sum(parameterLengths);
        batchRowCount++;
    }

    /**
     * Clears the driver's values and the recorded objects and lengths. parameterTypes,
     * parameterLongs and parameterDoubles keep their old contents, but with length 0
     * getParameterAsString prints NULL for each index.
     */
    public void clearParameters() throws SQLException {
        checkResultSetClosed();
        try {
            beforeExecute();
            getNativePreparedStatement().clearParameters();
            afterExecute();
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        }
        // Drops the references to bound values such as streams and byte arrays, so the pooled
        // statement no longer holds them.
        Arrays.fill(parameterObjects, null);
        Arrays.fill(parameterLengths, 0L);
    }

    /**
     * Same flow as executeUpdate(). Every successful execute counts toward the close log, even one
     * that produced a result set.
     */
    public boolean execute() throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
        try {
            beforeExecute();
            final boolean res = getNativePreparedStatement().execute();
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        }
    }

    /**
     * Each primitive setter calls the driver first, so an index the driver rejects leaves the
     * recorded arrays as they were. The value goes to parameterLongs, with the type's byte size as
     * its length.
     */
    public void setByte(final int parameterIndex, final byte x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setByte(parameterIndex, x);
        parameterLongs[parameterIndex - 1] = x;
        parameterLengths[parameterIndex - 1] = 1;
        parameterTypes[parameterIndex - 1] = Types.SMALLINT;
    }

    /**
     * Floating-point values go to parameterDoubles, which getParameterAsString reads in its
     * numeric branch.
     */
    public void setDouble(final int parameterIndex, final double x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setDouble(parameterIndex, x);
        parameterDoubles[parameterIndex - 1] = x;
        parameterLengths[parameterIndex - 1] = 8;
        parameterTypes[parameterIndex - 1] = Types.DOUBLE;
    }

    public void setFloat(final int parameterIndex, final float x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setFloat(parameterIndex, x);
        parameterDoubles[parameterIndex - 1] = x;
        parameterLengths[parameterIndex - 1] = 4;
        parameterTypes[parameterIndex - 1] = Types.FLOAT;
    }

    public void setInt(final int parameterIndex, final int x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setInt(parameterIndex, x);
        parameterLongs[parameterIndex - 1] = x;
        parameterLengths[parameterIndex - 1] = 4;
        parameterTypes[parameterIndex - 1] = Types.INTEGER;
    }

    /**
     * Records length 0, which getParameterAsString shows as NULL, and keeps sqlType as the
     * recorded type.
     */
    public void setNull(final int parameterIndex, final int sqlType) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNull(parameterIndex, sqlType);
        parameterObjects[parameterIndex - 1] = null;
        parameterLengths[parameterIndex - 1] = 0;
        parameterTypes[parameterIndex - 1] = sqlType;
    }

    /**
     * Eight bytes are recorded, so a batch of 1000 rows with one long each adds 8000 to
     * batchMemorySize.
     */
    public void setLong(final int parameterIndex, final long x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setLong(parameterIndex, x);
        parameterLongs[parameterIndex - 1] = x;
        parameterLengths[parameterIndex - 1] = 8;
        parameterTypes[parameterIndex - 1] = Types.BIGINT;
    }

    public void setShort(final int parameterIndex, final short x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setShort(parameterIndex, x);
        parameterLongs[parameterIndex - 1] = x;
        parameterLengths[parameterIndex - 1] = 2;
        parameterTypes[parameterIndex - 1] = Types.INTEGER;
    }

    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBoolean(parameterIndex, x);
        // The boolean is stored as a Boolean object, so its log text comes from Boolean.toString.
        setParameter(parameterIndex, x ? Boolean.TRUE : Boolean.FALSE, 1, Types.BOOLEAN);
    }

    public void setBytes(final int parameterIndex, final byte[] x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBytes(parameterIndex, x);
        // The length is the byte count. A null array is recorded with length 0.
        setParameter(parameterIndex, x, x == null ? 0 : x.length, Types.LONGVARBINARY);
    }

    public void setAsciiStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setAsciiStream(parameterIndex, x, length);
        setParameter(parameterIndex, x, 0, Types.LONGVARCHAR);
    }

    @Deprecated
    public void setUnicodeStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setUnicodeStream(parameterIndex, x, length);
        setParameter(parameterIndex, x, length, Types.LONGVARCHAR);
    }

    public void setBinaryStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBinaryStream(parameterIndex, x, length);
        setParameter(parameterIndex, x, length, Types.LONGVARBINARY);
    }

    public void setCharacterStream(final int parameterIndex, final Reader reader, final int length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setCharacterStream(parameterIndex, reader, length);
        setParameter(parameterIndex, reader, length, Types.LONGVARCHAR);
    }

    /**
     * Timestamps are redirected to setTimestamp so they get the range check, the rounding and the
     * GMT calendar. Other objects are recorded with length 0 and type OTHER, so they add nothing
     * to batchMemorySize.
     */
    public void setObject(final int parameterIndex, final Object x) throws SQLException {
        if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp) x);
            return;
        }
        checkResultSetClosed();
        getNativePreparedStatement().setObject(parameterIndex, x);
        setParameter(parameterIndex, x, 0, Types.OTHER);
    }

    public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException {
        // Only a Timestamp aimed at TIMESTAMP is redirected. A Timestamp with any other target
        // type goes straight to the driver.
        if (x instanceof Timestamp && targetSqlType == Types.TIMESTAMP) {
            setTimestamp(parameterIndex, (Timestamp) x);
            return;
        }
        checkResultSetClosed();
        getNativePreparedStatement().setObject(parameterIndex, x, targetSqlType);
        setParameter(parameterIndex, x, 0, targetSqlType);
    }

    /**
     * The scale is passed to the driver only; the record keeps the value and the target type.
     */
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scale) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setObject(parameterIndex, x, targetSqlType, scale);
        setParameter(parameterIndex, x, 0, targetSqlType);
    }

    public void setAsciiStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setAsciiStream(parameterIndex, x, length);
        setParameter(parameterIndex, x, length, Types.LONGVARCHAR);
    }

    public void setBinaryStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBinaryStream(parameterIndex, x, length);
        setParameter(parameterIndex, x, length, Types.LONGVARBINARY);
    }

    public void setCharacterStream(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setCharacterStream(parameterIndex, reader, length);
        setParameter(parameterIndex, reader, length, Types.LONGVARCHAR);
    }

    public void setAsciiStream(final int parameterIndex, final InputStream x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setAsciiStream(parameterIndex, x);
        setParameter(parameterIndex, x, 0, Types.LONGVARCHAR);
    }

    public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBinaryStream(parameterIndex, x);
        setParameter(parameterIndex, x, 0, Types.LONGVARBINARY);
    }

    public void setCharacterStream(final int parameterIndex, final Reader reader) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setCharacterStream(parameterIndex, reader);
        setParameter(parameterIndex, reader, 0, Types.LONGVARCHAR);
    }

    public void setNCharacterStream(final int parameterIndex, final Reader value) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNCharacterStream(parameterIndex, value);
        setParameter(parameterIndex, value, 0, Types.LONGVARCHAR);
    }

    public void setClob(final int parameterIndex, final Reader reader) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setClob(parameterIndex, reader);
        setParameter(parameterIndex, reader, 0, Types.CLOB);
    }

    public void setBlob(final int parameterIndex, final InputStream inputStream) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBlob(parameterIndex, inputStream);
        setParameter(parameterIndex, inputStream, 0, Types.CLOB);
    }

    public void setNClob(final int parameterIndex, final Reader reader) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNClob(parameterIndex, reader);
        setParameter(parameterIndex, reader, 0, Types.NCLOB);
    }

    public void setNull(final int paramIndex, final int sqlType, final String typeName) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNull(paramIndex, sqlType, typeName);
        setParameter(paramIndex, null, 0, sqlType);
    }

    public void setString(final int parameterIndex, final String x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setString(parameterIndex, x);
        // The length is the char count from String.length(). A 1000-char string adds 1000 to the
        // batch size estimate, whatever its encoded size.
        setParameter(parameterIndex, x, x == null ? 0 : x.length(), Types.VARCHAR);
    }

    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBigDecimal(parameterIndex, x);
        // A fixed length of 8 is recorded, whatever the precision of the value.
        setParameter(parameterIndex, x, 8, Types.DECIMAL);
    }

    public void setURL(final int parameterIndex, final URL x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setURL(parameterIndex, x);
        // The length is that of the URL's text form, which is also the form getParameterAsString
        // prints.
        setParameter(parameterIndex, x, x == null ? 0 : x.toString().length(), Types.VARCHAR);
    }

    public void setArray(final int parameterIndex, final Array x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setArray(parameterIndex, x);
        setParameter(parameterIndex, x, 0, Types.OTHER);
    }

    public void setBlob(final int parameterIndex, final Blob x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBlob(parameterIndex, x);
        // Blob.length() asks the blob object for its size and can throw an SQLException of its
        // own.
        setParameter(parameterIndex, x, x == null ? 0 : x.length(), Types.BLOB);
    }

    public void setClob(final int parameterIndex, final Clob x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setClob(parameterIndex, x);
        setParameter(parameterIndex, x, x == null ? 0 : x.length(), Types.CLOB);
    }

    /**
     * Dates are not supported, use Timestamp instead.
     */
    public final void setDate(final int parameterIndex, final Date x) throws SQLException {
        // Final, so no subclass can accept dates through this method. The Calendar overload
        // delegates here.
        throw new UnsupportedOperationException("Dates not supported, use setTimeStamp");
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        return getNativePreparedStatement().getParameterMetaData();
    }

    public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
        getNativePreparedStatement().setRowId(parameterIndex, x);
        // Unlike the other setters, this one does not run checkResultSetClosed first.
        setParameter(parameterIndex, x, 8, Types.ROWID);
    }

    public void setNString(final int parameterIndex, final String value) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNString(parameterIndex, value);
        // A fixed length of 8 is recorded here, not the string's length as in setString.
        setParameter(parameterIndex, value, 8, Types.NVARCHAR);
    }

    public void setNCharacterStream(final int parameterIndex, final Reader value, final long length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNCharacterStream(parameterIndex, value, length);
        setParameter(parameterIndex, value, 8, Types.NVARCHAR);
    }

    public void setNClob(final int parameterIndex, final NClob value) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNClob(parameterIndex, value);
        setParameter(parameterIndex, value, value == null ? 0 : value.length(), Types.NCLOB);
    }

    public void setClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setClob(parameterIndex, reader, length);
        setParameter(parameterIndex, reader, length, Types.CLOB);
    }

    public void setBlob(final int parameterIndex, final InputStream inputStream, final long length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setBlob(parameterIndex, inputStream, length);
        setParameter(parameterIndex, inputStream, length, Types.BLOB);
    }

    public void setNClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setNClob(parameterIndex, reader, length);
        setParameter(parameterIndex, reader, length, Types.NCLOB);
    }

    public void setSQLXML(final int parameterIndex, final SQLXML xmlObject) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setSQLXML(parameterIndex, xmlObject);
        setParameter(parameterIndex, xmlObject, 0, Types.OTHER);
    }

    public void setRef(final int parameterIndex, final Ref x) throws SQLException {
        checkResultSetClosed();
        getNativePreparedStatement().setRef(parameterIndex, x);
        setParameter(parameterIndex, x, 0, Types.REF);
    }

    /**
     * Read path: no writable check and no listener call, so it also runs on a read-only data
     * source. The returned object is the statement's single wrapper, rebound to the new native
     * result set.
     */
    public ExtendedResultSet executeQuery() throws SQLException {
        connection.checkInterrupted();
        try {
            beforeExecute();
            final DefaultExtendedResultSet res = getExtendedResultSet(getNativePreparedStatement().executeQuery());
            afterExecute();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        }
    }

    /**
     * Not counted as an insert or update. On a recoverable error the interrupt flag is tested
     * again after markDead, so an interrupt that arrives during markDead still yields
     * Interruption.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            beforeExecute();
            final ResultSetMetaData res = getNativePreparedStatement().getMetaData();
            afterExecute();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                if (Thread.interrupted()) throw new Interruption();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        }
    }

    /**
     * Final and always rejected. The Calendar overload delegates here.
     */
    public final void setTime(final int parameterIndex, final Time x) throws SQLException {
        throw new UnsupportedOperationException("Times not supported, use setTimestamp");
    }

    /**
     * A null value is bound as a TIMESTAMP NULL. Values outside the data source's supported period
     * are rejected before anything is sent to the driver.
     */
    public void setTimestamp(final int parameterIndex, final Timestamp x) throws SQLException {
        if (x == null) {
            setNull(parameterIndex, Types.TIMESTAMP);
            return;
        }
        if (!connection.getDataSource().getSupportedTimeStampPeriod().contains(x))
            throw new SQLException(x + " not supported");

        checkResultSetClosed();
        final Timestamp ts;
        // With rounding enabled, the value passes through tempTimestamp after
        // DateUtils.roundTimeToWholeSeconds. The caller's Timestamp is never modified.
        if (connection.getDataSource().isRoundTimeToSeconds()) {
            tempTimestamp.setTime(DateUtils.roundTimeToWholeSeconds(x.getTime()));
            ts = tempTimestamp;
        } else {
            ts = x;
        }
        try {
            // The parameter arrays are updated only after the driver accepts the value, so a
            // failed call leaves the previous record in place.
            setNativeTimestamp(parameterIndex, ts);
            parameterTypes[parameterIndex - 1] = Types.TIMESTAMP;
            parameterLengths[parameterIndex - 1] = 8;
            parameterLongs[parameterIndex - 1] = x.getTime();
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (Exception e) {
            throw new SQLException("Error setting timestamp parameter " +
                    " " + parameterIndex +
                    " with " + DateUtils.toString(x.getTime()) +
                    ' ' + ExceptionUtils.getMessage(e), e);
        }
    }

    /**
     * Protected and overridable, so a subclass can change how timestamps reach the driver.
     * calendarUsedForStorage goes with every value.
     */
    protected void setNativeTimestamp(final int parameterIndex, final Timestamp ts) throws SQLException {
        // A copy, since a driver may keep the object until a batch runs and ts may be the reused
        // scratch value
        getNativePreparedStatement().setTimestamp(parameterIndex, (Timestamp) ts.clone(), calendarUsedForStorage);
    }

    /**
     * The calendar is ignored; the call always ends in the UnsupportedOperationException from
     * setDate(int, Date).
     */
    public void setDate(final int parameterIndex, final Date x, final Calendar cal) throws SQLException {
        setDate(parameterIndex, x);
    }

    public void setTime(final int parameterIndex, final Time x, final Calendar cal) throws SQLException {
        setTime(parameterIndex, x);
    }

    /**
     * The supplied calendar is ignored. Storage always uses calendarUsedForStorage, and rounding
     * and range checks still apply.
     */
    public void setTimestamp(final int parameterIndex, final Timestamp x, final Calendar cal) throws SQLException {
        setTimestamp(parameterIndex, x);
    }

    /**
     * These pass-through methods reach the plain or prepared statement according to the key. On a
     * closed plain statement they reach ClosedStatement.INSTANCE; on a closed prepared statement
     * they throw.
     */
    public int getFetchDirection() throws SQLException {
        return getNativeStatement().getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return getNativeStatement().getFetchSize();
    }

    public int getMaxFieldSize() throws SQLException {
        return getNativeStatement().getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        return getNativeStatement().getMaxRows();
    }

    public int getQueryTimeout() throws SQLException {
        return getNativeStatement().getQueryTimeout();
    }

    public int getResultSetConcurrency() throws SQLException {
        return getNativeStatement().getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws SQLException {
        return getNativeStatement().getResultSetHoldability();
    }

    public int getResultSetType() throws SQLException {
        return getNativeStatement().getResultSetType();
    }

    public int getUpdateCount() throws SQLException {
        return getNativeStatement().getUpdateCount();
    }

    /**
     * Registers the thread whose interrupt is expected, so recoverable errors on that thread
     * become Interruption. reopen clears the value.
     */
    public void setInterruptedThread(final Thread interruptedThread) {
        this.interruptedThread = interruptedThread;
    }

    /**
     * Goes straight to the driver, with no result set or interrupt checks.
     */
    public void cancel() throws SQLException {
        getNativeStatement().cancel();
    }

    /**
     * Skips the driver when nothing is queued. When rows are queued it resets both batch counters.
     */
    public void clearBatch() throws SQLException {
        checkResultSetClosed();
        if (batchRowCount == 0) return;
        getNativeStatement().clearBatch();
        // The counters are reset only after the driver call succeeds.
        batchRowCount = 0;
        batchMemorySize = 0;
    }

    public void clearWarnings() throws SQLException {
        getNativeStatement().clearWarnings();
    }

    /**
     * Returns the statement to the connection's pool rather than closing the driver object. A
     * second call is ignored until reopen.
     */
    public void close() {
        if (closed) return;

        // Rounds nanoseconds to the nearest millisecond. For example, 2,499,999 ns gives (2499 +
        // 500) / 1000 = 2 ms, and 2,500,000 ns gives 3 ms.
        final long millis = (totalExecuteInsertAndUpdateNano / 1000 + 500) / 1000;
        // The line is logged at info when the time is at or above the data source threshold, and
        // otherwise at debug only when debug is enabled. Plain statements leave the SQL out.
        if (insertAndUpdateCount > 0
                && (log.isDebugEnabled() || millis >= connection.getDataSource().getLogQueryMinimalExecutionMillis())) {
            final String msg;
            if (nativePreparedStatement != null)
                msg = "Executed " + insertAndUpdateCount + " statements in " + millis + " ms for sql " + getSqlWithParameters();
            else
                msg = "Executed " + insertAndUpdateCount + " statements in " + millis + " ms";
            if (millis >= connection.getDataSource().getLogQueryMinimalExecutionMillis())
                log.info(msg);
            else
                log.debug(msg);
        }
        try {
            // A dead connection skips all resetting; the finally block still marks the statement
            // closed and pools it.
            if (connection.isDead()) return;
            // Queued rows are dropped first, so the next user of the pooled statement starts with
            // an empty batch.
            if (batchRowCount > 0) clearBatch();
            if (nativeStatement != ClosedStatement.INSTANCE) {
                // Resets any setMaxRows limit, so the next user does not inherit it.
                if (nativeStatement != null) nativeStatement.setMaxRows(0);
                if (currentResultSet != null) currentResultSet.close();
                // clearParameters runs checkResultSetClosed first; here the result set has already
                // been closed on the line above.
                if (parameterLengths != null && parameterLengths.length > 0) clearParameters();
            }
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
            } else {
                throw new Interruption();
            }
        } catch (Exception e) {
            connection.markDead();
            if (Thread.interrupted()) throw new Interruption();
            if (log.isDebugEnabled()) log.debug(e.getMessage(), e);
        } finally {
            closed = true;
            connection.poolStatement(this);
        }
    }

    /**
     * Reverses close: closed becomes false, and the timing counters and interruptedThread start
     * fresh. The parameters and batch were already cleared by close.
     */
    protected void reopen() throws SQLException {
        closed = false;
        executionStartTimeNanos = Long.MIN_VALUE;
        totalExecuteInsertAndUpdateNano = 0;
        insertAndUpdateCount = 0;
        interruptedThread = null;
    }

    /**
     * Releases the driver statement once. The ClosedStatement.INSTANCE marker set in finally makes
     * later calls log an error and return, and makes close skip its reset.
     */
    protected void closePermanent() {
        if (nativeStatement == ClosedStatement.INSTANCE) {
            if (log.isEnabledFor(Level.ERROR))
                log.error("closePermanent already called");
            return;
        }
        try {
            nativeStatement.close();
        } catch (Exception e) {
            // Errors from closing the driver statement are logged at debug only, and not at all
            // when the connection is already dead.
            if (!connection.isDead() && log.isDebugEnabled()) log.debug(e.getMessage(), e);
        } finally {
            nativeStatement = ClosedStatement.INSTANCE;
        }
    }

    /**
     * Reflects the pool-level close, not the state of the driver statement.
     */
    public boolean isClosed() {
        return closed;
    }

    public void setPoolable(final boolean poolable) throws SQLException {
        getNativeStatement().setPoolable(poolable);
    }

    public boolean isPoolable() throws SQLException {
        return getNativeStatement().isPoolable();
    }

    public void closeOnCompletion() throws SQLException {
        getNativeStatement().closeOnCompletion();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return getNativeStatement().isCloseOnCompletion();
    }

    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return getNativeStatement().unwrap(iface);
    }

    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return getNativeStatement().isWrapperFor(iface);
    }

    public boolean getMoreResults() throws SQLException {
        return getNativeStatement().getMoreResults();
    }

    /**
     * Runs the queued rows in one driver call, after the same writable, interrupt and listener
     * steps as executeUpdate.
     */
    public int[] executeBatch() throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        // Returns an empty array, without the listener or the driver, when nothing is queued.
        if (batchRowCount == 0) return IntArrayUtils.EMPTY_ARRAY;
        connection.getDataSource().getExecuteUpdateListener().beforeExecute(this);
        checkResultSetClosed();
        try {
            beforeExecute();
            final int[] res = getNativeStatement().executeBatch();
            afterInsertOrUpdate();
            // afterInsertOrUpdate already counted 1, so adding res.length - 1 gives one per batch
            // entry. A batch of 5 rows adds 5 to insertAndUpdateCount.
            if (res != null && res.length > 1) insertAndUpdateCount += res.length - 1;
            // Reset only on success. After a failure batchRowCount stays above zero, so a later
            // close still calls clearBatch.
            batchRowCount = 0;
            batchMemorySize = 0;
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public void setFetchDirection(final int direction) throws SQLException {
        checkResultSetClosed();
        getNativeStatement().setFetchDirection(direction);
    }

    public void setFetchSize(final int rows) throws SQLException {
        checkResultSetClosed();
        getNativeStatement().setFetchSize(rows);
    }

    public void setMaxFieldSize(final int max) throws SQLException {
        checkResultSetClosed();
        getNativeStatement().setMaxFieldSize(max);
    }

    public void setMaxRows(final int max) throws SQLException {
        checkResultSetClosed();
        getNativeStatement().setMaxRows(max);
    }

    public void setQueryTimeout(final int seconds) throws SQLException {
        checkResultSetClosed();
        getNativeStatement().setQueryTimeout(seconds);
    }

    public boolean getMoreResults(final int current) throws SQLException {
        return getNativeStatement().getMoreResults(current);
    }

    public void setEscapeProcessing(final boolean enable) throws SQLException {
        getNativeStatement().setEscapeProcessing(enable);
    }

    /**
     * Plain-statement execution. preprocessSql rejects a prepared key and records sql and
     * nativeSql, which later name this statement in messages, toString and the close log.
     */
    public int executeUpdate(final String sql) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
        }
    }

    /**
     * Queues one SQL text. Unlike addBatch() it has no writable check, no timing and no addition
     * to batchMemorySize, so only the 100-row limit of executeBatchWhenBufferFull applies to it.
     */
    public void addBatch(final String sql) throws SQLException {
        preprocessSql(sql);
        try {
            getNativeUnpreparedStatement().addBatch(nativeSql);
            batchRowCount++;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public void setCursorName(final String name) throws SQLException {
        getNativeStatement().setCursorName(name);
    }

    public boolean execute(final String sql) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final boolean res = getNativeUnpreparedStatement().execute(nativeSql);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql, autoGeneratedKeys);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final boolean res = getNativeUnpreparedStatement().execute(nativeSql, autoGeneratedKeys);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql, columnIndexes);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final int res = getNativeUnpreparedStatement().executeUpdate(nativeSql, columnNames);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final boolean res = getNativeUnpreparedStatement().execute(nativeSql, columnIndexes);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    public DefaultExtendedConnection getConnection() {
        return connection;
    }

    /**
     * Wraps the driver's generated keys in the same shared wrapper that queries use, so an open
     * query result is closed first.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            beforeExecute();
            final DefaultExtendedResultSet res = getExtendedResultSet(getNativeStatement().getGeneratedKeys());
            afterExecute();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    /**
     * checkResultSetClosed runs first, so an earlier result that is still open is closed before
     * the wrapper is rebound.
     */
    protected DefaultExtendedResultSet getExtendedResultSet(final ResultSet nativeResultSet) throws SQLException {
        checkResultSetClosed();
        if (currentResultSet == null) currentResultSet = createExtendedResultSet();
        currentResultSet.setNativeResultSet(nativeResultSet);
        return currentResultSet;
    }

    /**
     * Also rebinds the shared wrapper, so a result obtained earlier is closed by this call if
     * still open.
     */
    public ResultSet getResultSet() throws SQLException {
        return getExtendedResultSet(getNativeStatement().getResultSet());
    }

    public SQLWarning getWarnings() throws SQLException {
        return getNativeStatement().getWarnings();
    }

    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        checkWritable();
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            final boolean res = getNativeUnpreparedStatement().execute(nativeSql, columnNames);
            afterInsertOrUpdate();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    /**
     * Returns the concrete wrapper type. It runs the same checks as executeQuery(), but on the
     * given SQL.
     */
    public DefaultExtendedResultSet executeQuery(final String sql) throws SQLException {
        connection.checkInterrupted();
        preprocessSql(sql);
        try {
            beforeExecute();
            DefaultExtendedResultSet res = getExtendedResultSet(getNativeUnpreparedStatement().executeQuery(nativeSql));
            afterExecute();
            return res;
        } catch (SQLRecoverableException e) {
            if (!Thread.interrupted() && interruptedThread != Thread.currentThread()) {
                connection.markDead();
                throw e;
            } else {
                throw new Interruption();
            }
        } catch (SQLException e) {
            if (Thread.interrupted()) throw new Interruption();
            if (isUniqueConstraintViolation(e))
                throw new SQLUniqueConstraintViolationException(ExceptionUtils.getMessage(e) + ':' + getSqlWithParameters(), e);
            else
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        } catch (Exception e) {
            if (Thread.interrupted()) throw new Interruption();
            throw new SQLException(ExceptionUtils.getMessage(e) + ':' + sql, e);
        }
    }

    protected StatementKey getKey() {
        return key;
    }

    /**
     * Lets callers add rows in a loop and flush in chunks. It returns null until 100 rows or 1 MiB
     * of estimated parameter size are queued. For example, rows of 20,000 bytes flush after row
     * 53: 52 rows give 1,040,000, which is below 1,048,576, and 53 rows give 1,060,000.
     */
    public int[] executeBatchWhenBufferFull() throws SQLException {
        connection.checkInterrupted();
        if (batchRowCount < 100 && batchMemorySize < 1024 * 1024) return null;
        return executeBatch();
    }

    /**
     * Returns the recorded estimate for a 1-based index. An index outside 1..count throws
     * ArrayIndexOutOfBoundsException, and on a plain statement the array is null.
     */
    public long getParameterLength(final int parameterIndex) {
        return parameterLengths[parameterIndex - 1];
    }

    /**
     * Converts the name to an index through findParameter, using the same cached Names.
     */
    public long getParameterLength(final String parameterName) throws SQLException {
        return getParameterLength(findParameter(parameterName));
    }

    public void setBlob(final int parameterIndex, final byte[] value) throws SQLException {
        setBytes(parameterIndex, value);
    }

    public void setClob(final int parameterIndex, final String value) throws SQLException {
        // A null value becomes setObject(null), bound with type OTHER.
        if (value == null) {
            setObject(parameterIndex, null);
            return;
        }
        // When clobs are stored as blobs, the text is encoded with the data source charset and
        // bound as bytes. Otherwise it is bound as a string.
        if (connection.getDataSource().isStoreClobsAsBlobs()) {
            final byte[] bytes;
            try {
                final CharBuffer buffer = CharBuffer.wrap(value);
                final ByteBuffer byteBuffer = charsetEncoder.encode(buffer);
                // encode returns a buffer whose limit is the encoded length, while its backing
                // array may be longer, so only limit bytes are copied. For example, "é" in UTF-8
                // gives a limit of 2.
                bytes = new byte[byteBuffer.limit()];
                ByteArrayUtils.arraycopy(byteBuffer.array(), byteBuffer.arrayOffset(), bytes, 0, byteBuffer.limit());
            } catch (CharacterCodingException e) {
                // A new encoder reports malformed or unmappable input rather than replacing it, so
                // such text fails here with the index and value in the message.
                throw new SQLException(ExceptionUtils.getMessage(e) + ':' + parameterIndex + ':' + value, e);
            }
            setBytes(parameterIndex, bytes);
        } else {
            setString(parameterIndex, value);
        }
    }

    @SuppressWarnings({"MethodReturnAlwaysConstant", "deprecation"})
    public String getSql() {
        return sql;
    }

    /**
     * Rebuilds the original sql, not nativeSql, with each '?' replaced by the bound value in
     * brackets. For example, "update t set a=? where b=?" with setString(1, "x") and setNull(2,
     * ...) gives "update t set a=[x] where b=[NULL]".
     */
    public String getSqlWithParameters() {
        final String sql = this.sql;
        // Plain statements, and prepared ones without parameters, get sql back unchanged.
        if (parameterTypes == null || parameterTypes.length == 0) return sql;
        final StringBuilder res = new StringBuilder(sql.length());
        // oldPos starts at -1, so the first search begins at index 0 and the first copied span
        // starts at 0.
        int oldPos = -1;
        int i = 0;
        for (int pos; (pos = sql.indexOf('?', oldPos + 1)) != -1; oldPos = pos) {
            res.append(sql, oldPos + 1, pos);
            res.append('[');
            res.append(getParameterAsString(i++));
            res.append(']');
        }
        // Appends the text after the last '?', or the whole string when it has none.
        res.append(sql, oldPos + 1, sql.length());
        return res.toString();
    }

    @Override
    public String getNativeSql() {
        return nativeSql;
    }

    /**
     * Valid only on a plain statement. It sets sql and nativeSql before the driver call, so both
     * stay set even if that call fails.
     */
    private void preprocessSql(final String sql) throws SQLException {
        if (key.getSql() != null)
            throw new UnsupportedOperationException("Do not specify a sql string for a prepared statement");
        if (sql == null) throw new IllegalArgumentException("sql == null");
        this.sql = sql;
        //noinspection deprecation
        nativeSql = connection.getDataSource().getSqlPreprocessor().process(sql);
    }

    @SuppressWarnings({"MethodReturnAlwaysConstant", "deprecation"})
    @Override
    public String toString() {
        // Shows the raw sql. A plain statement has none until its first execute call.
        if (sql == null) return "no query executed";
        return sql;
    }

    protected void setStackTrace(final StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    protected StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    /**
     * Throws IllegalStateException. The callers run this before their try blocks, so it is not
     * wrapped in an SQLException.
     */
    protected void checkWritable() {
        if (connection.getDataSource().isReadOnly())
            throw new IllegalStateException(connection.getDataSource() + " is read-only");
    }

    /**
     * Loads the millisecond value into tempTimestamp and takes the normal timestamp path, so the
     * same range check and rounding apply.
     */
    public void setTimestamp(final int parameterIndex, final long value) throws SQLException {
        tempTimestamp.setTime(value);
        setTimestamp(parameterIndex, tempTimestamp);
    }

    public int findParameter(final String parameterName) throws SQLException {
        // Caches the Names from the data source on first use; the index returned is whatever
        // Names.find gives.
        Names parameterNames = this.parameterNames;
        if (parameterNames == null) {
            parameterNames = connection.getDataSource().getParameterNames(sql);
            this.parameterNames = parameterNames;
        }
        return parameterNames.find(parameterName);
    }

    /**
     * Always false here, so the unique-violation branches in the execute methods only take effect
     * in a subclass that overrides it.
     */
    protected boolean isUniqueConstraintViolation(final SQLException e) {
        return false;
    }

    /**
     * Object path shared by the setters: it stores value, length and type at parameterIndex - 1.
     * The assert runs only with assertions enabled.
     */
    private void setParameter(final int parameterIndex, final Object value, final long length, final int type) {
        assert length >= 0;
        final int i = parameterIndex - 1;
        parameterObjects[i] = value;
        parameterLengths[i] = length;
        parameterTypes[i] = type;
    }

    /**
     * Tests in order: a zero length means NULL; then any stored object is used. After that,
     * primitives are chosen by type: integers from parameterLongs, timestamps formatted by
     * DateUtils from parameterLongs, and other numerics from parameterDoubles. A type that matches
     * none gives null, which StringBuilder appends as "null".
     */
    private String getParameterAsString(final int index) {
        final int type = parameterTypes[index];
        if (parameterLengths[index] == 0)
            return "NULL";
        else if (parameterObjects[index] != null)
            return toString(parameterObjects[index]);
        else if (SqlUtils.isIntegerColumn(type))
            return Long.toString(parameterLongs[index]);
        else if (SqlUtils.isTimestampColumn(type))
            return DateUtils.toString(parameterLongs[index]);
        else if (SqlUtils.isNumericColumn(type))
            return Double.toString(parameterDoubles[index]);
        else
            return null;
    }

    /**
     * Byte arrays print as "byte[]" instead of their contents. Other text longer than 50 chars is
     * cut with TextUtils.left(res, 50) and ends in "...", which keeps messages short.
     */
    private static String toString(final Object parameterObject) {
        if (parameterObject instanceof byte[])
            return "byte[]";
        else if (parameterObject instanceof Blob[])
            return "blob";
        final String res = parameterObject.toString();
        if (res.length() <= 50) return res;
        return TextUtils.left(res, 50) + "...";
    }

    /**
     * Tells the connection a call is starting and stamps the start time read by
     * afterInsertOrUpdate and getExecutionStartTimeNanos.
     */
    private void beforeExecute() {
        connection.beforeExecute(this);
        executionStartTimeNanos = System.nanoTime();
    }

    private void afterExecute() {
        connection.afterExecute();
    }

    /**
     * Adds the nanoseconds elapsed since beforeExecute. Because it uses nanoTime differences, the
     * total is not affected by wall-clock changes.
     */
    private void afterInsertOrUpdate() {
        insertAndUpdateCount++;
        totalExecuteInsertAndUpdateNano += System.nanoTime() - executionStartTimeNanos;
        connection.afterInsertOrUpdate();
    }

    /**
     * Long.MIN_VALUE means there has been no execution since construction or reopen.
     */
    public long getExecutionStartTimeNanos() {
        return executionStartTimeNanos;
    }
}
