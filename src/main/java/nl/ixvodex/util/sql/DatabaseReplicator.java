/*
 * Copies the rows of a set of tables from a source data source into a destination data source. The
 * public two-argument replicate lists the tables on both sides and keeps the destination tables
 * whose columns and primary keys fit the source. It orders them into groups by their dependencies
 * and copies them one table at a time. When the source supports ROWID, each table is split into
 * chunks of row ids, and the chunks run in parallel on a pool of four threads; otherwise a single
 * SELECT copies the whole table. Every copy first tries one batched insert and falls back to
 * inserting and committing row by row, while CopyStatistics counters, shared by a table's tasks,
 * track rows, bytes and missed rows.
 */
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.log4j.Logger;

public final class DatabaseReplicator {
    private static final Logger log = Logger.getLogger(DatabaseReplicator.class);

    /**
     * Parent group of the pool threads created by replicate(srcDataSource, dstDataSource,
     * tableNames).
     */
    public static final ThreadGroup THREAD_GROUP = new ThreadGroup("DatabaseReplicator");

    /**
     * Number of ? placeholders in the ROWID IN list built by getSelectSql, also passed to
     * getChunkedRowIds; copyChunks fills every placeholder for each chunk.
     */
    private static final int MAX_CHUNKS = 20;

    /**
     * Per-table counters updated at the same time by all chunk tasks of one table, which is why
     * each counter is atomic; replicate also uses one instance as the running total over all
     * tables.
     */
    private static final class CopyStatistics {
        private final String tableName;
        private final AtomicInteger recordCount = new AtomicInteger(0);
        private final AtomicLong byteCount = new AtomicLong(0);
        private final AtomicLong missedRecordCount = new AtomicLong(0);
        /**
         * Starts at construction time, so the first progress line appears only after 30 seconds of
         * copying.
         */
        private final AtomicLong lastLogTimeMillis = new AtomicLong(System.currentTimeMillis());

        private CopyStatistics(String tableName) {
            this.tableName = tableName;
        }

        /**
         * For example "orders 120 rows " followed by the ByteSize text when bytes were counted,
         * and " 3 missed records" only when some rows failed.
         */
        public String toString() {
            String res = tableName + ' ' + recordCount + " rows ";
            long byteCount = getByteCount();
            if (byteCount>0) {
                res +=  ByteSize.toString(getByteCount());
            }
            if (missedRecordCount.get()==0) return res;
            return res + ' ' + missedRecordCount + " missed records";
        }

        public String getTableName() {
            return tableName;
        }

        public int getRecordCount() {
            return recordCount.get();
        }

        public void incRecordCount(int recordCount) {
            this.recordCount.addAndGet(recordCount);
        }

        public long getByteCount() {
            return byteCount.get();
        }

        public void incByteCount(long byteCount) {
            this.byteCount.addAndGet(byteCount);
        }

        public void incMissedRecords(int recordCount) {
            this.missedRecordCount.addAndGet(recordCount);
        }

        public long getMissedRecordCount() {
            return missedRecordCount.get();
        }

        /**
         * Logs at most about once per 30 seconds per instance; the copy loops call it after every
         * row or batch, so most calls only compare times.
         */
        public void logIntermediateStatistics() {
            long now = System.currentTimeMillis();
            long previousLogTime = lastLogTimeMillis.get();
            if (now - previousLogTime > 30000L) {
                lastLogTimeMillis.set(now);
                log.info("Progress " + this);
            }
        }

        /**
         * Adds another instance's three counters into this one; replicate uses it to fold each
         * table's result into the total.
         */
        public void inc(CopyStatistics statistics) {
            this.byteCount.addAndGet(statistics.getByteCount());
            this.recordCount.addAndGet(statistics.getRecordCount());
            this.missedRecordCount.addAndGet(statistics.getMissedRecordCount());
        }
    }

    /**
     * Parallel arrays: entry i holds the name and java.sql.Types code of column i + 1, both in the
     * SELECT column list and in the INSERT parameter list.
     */
    private static final class ColumnInfo {
        private final String[] columnNames;
        private final int[] columnTypes;

        private ColumnInfo(String[] columnNames, int[] columnTypes) {
            this.columnNames = columnNames;
            this.columnTypes = columnTypes;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public int[] getColumnTypes() {
            return columnTypes;
        }
    }

    private DatabaseReplicator() {
    }

    /**
     * Binds column i of the current source row to parameter i of the insert, which works because
     * getSelectSql and getInsertSql list the same column names in the same order; i is 1-based.
     */
    private static void copyField(ResultSet srcResultSet, ExtendedPreparedStatement dstPreparedStatement, int type, int i, String columnName) throws SQLException {
        try {
            // Checks run in this order and the first match wins; FLOAT and DOUBLE both go through
            // double, and a type that matches no branch throws a RuntimeException, which the catch
            // below does not wrap.
            if (SqlUtils.isTextColumn(type))
                dstPreparedStatement.setString(i, srcResultSet.getString(i));

            else if (SqlUtils.isTimestampColumn(type))
                dstPreparedStatement.setTimestamp(i, srcResultSet.getTimestamp(i));

            else if (SqlUtils.isIntegerColumn(type))
                dstPreparedStatement.setLong(i, srcResultSet.getLong(i));

            else if (type == Types.FLOAT)
                dstPreparedStatement.setDouble(i, srcResultSet.getDouble(i));

            else if (type == Types.DOUBLE)
                dstPreparedStatement.setDouble(i, srcResultSet.getDouble(i));

            else if (SqlUtils.isBinaryColumn(type))
                dstPreparedStatement.setBytes(i, srcResultSet.getBytes(i));

            else if (SqlUtils.isNumericColumn(type))
                dstPreparedStatement.setObject(i, srcResultSet.getObject(i));

            else throw new RuntimeException("Unknown column type " + type + " for " + columnName);
            // Getters such as getLong return 0 for SQL NULL, so wasNull, which reports on the
            // getter just called for this column, replaces that value with a real NULL.
            if (srcResultSet.wasNull()) dstPreparedStatement.setNull(i, type);
        } catch (SQLException e) {
            // Rethrows with the column type and name added, keeping the driver exception as the
            // cause.
            throw new SQLException("Unable to convert for column type " + type + " for " + columnName + ' ' + e.getMessage(), e);
        }
    }

    /**
     * Copies row by row through a statement owned by the caller, committing each row; failed
     * inserts are counted as missed, and an error while reading the source is only logged, not
     * thrown.
     */
    private static void copyResultSet(ResultSet srcResultSet, ExtendedPreparedStatement dstInsertStatement,
                                      ColumnInfo columnInfo, CopyStatistics statistics) {
        final String[] columnNames = columnInfo.getColumnNames();
        final int[] columnTypes = columnInfo.getColumnTypes();
        int columnCount = columnTypes.length;

        try {
            while (srcResultSet.next()) {
                // j indexes the OCTET_LENGTH columns that getSelectSql appends after the copied
                // columns, one for each variable-size column, in the same order.
                int j = 1;
                long byteCount = 0;
                for (int i = 0; i < columnCount; i++) {
                    copyField(srcResultSet, dstInsertStatement, columnTypes[i], i + 1, columnNames[i]);
                    // A non-negative size is a fixed per-type estimate; a negative size means the
                    // real length is read from the matching OCTET_LENGTH column.
                    long res = DatabaseTableSpaceAnalyser.getFieldSize(columnTypes[i]);
                    if (res >= 0) byteCount += res;
                    else {
                        long tmp = srcResultSet.getLong(columnCount + j++);
                        byteCount += DatabaseTableSpaceAnalyser.getLobSize((int) tmp);
                    }
                }

                try {
                    dstInsertStatement.execute();
                    // Each row is committed on its own, so a failing insert loses only that row.
                    dstInsertStatement.getConnection().commit();
                    statistics.incRecordCount(1);
                    statistics.incByteCount(byteCount);
                } catch (SQLException e) {
                    // Failures whose message contains FOREIGN KEY are still counted as missed but
                    // are not logged.
                    statistics.incMissedRecords(1);
                    String message = e.getMessage();
                    if (message != null && !message.contains("FOREIGN KEY"))
                        log.error("Problem during copying data from table " + statistics.tableName + ", " + message);
                }

                statistics.logIntermediateStatistics();
            }
        } catch (SQLException e) {
            log.error("Problem during copying data from table " + statistics.tableName + ", " + e.getMessage(), e);
        }
    }

    /**
     * Like copyResultSet, but it prepares its own insert statement, also keeps UNIQUE KEY failures
     * out of the log, and rethrows errors from reading the source.
     */
    private static void copyResultSetOneByOne(ResultSet srcResultSet, ExtendedConnection dstConnection,
                                              String insertSql, ColumnInfo columnInfo, CopyStatistics statistics) throws SQLException {
        final String[] columnNames = columnInfo.getColumnNames();
        final int[] columnTypes = columnInfo.getColumnTypes();
        final int columnCount = columnTypes.length;

        try (ExtendedPreparedStatement dstInsertStatement = dstConnection.prepareStatement(insertSql)) {
            while (srcResultSet.next()) {
                // Example: with columns a, b, c where only b has a negative field size, the select
                // returns a, b, c, OCTET_LENGTH(b), so for b the loop reads column 3 + 1 = 4.
                int j = 1;
                long byteCount = 0;
                for (int i = 0; i < columnCount; i++) {
                    copyField(srcResultSet, dstInsertStatement, columnTypes[i], i + 1, columnNames[i]);
                    long res = DatabaseTableSpaceAnalyser.getFieldSize(columnTypes[i]);
                    if (res >= 0) byteCount += res;
                    else {
                        long tmp = srcResultSet.getLong(columnCount + j++);
                        byteCount += DatabaseTableSpaceAnalyser.getLobSize((int) tmp);
                    }
                }

                try {
                    dstInsertStatement.execute();
                    // Committing per row means rows before a later failure stay in the
                    // destination; a retry of the same select inserts them again.
                    dstInsertStatement.getConnection().commit();
                    statistics.incRecordCount(1);
                    statistics.incByteCount(byteCount);
                } catch (SQLException e) {
                    statistics.incMissedRecords(1);
                    String message = e.getMessage();
                    if (message != null && !message.contains("FOREIGN KEY") && !message.contains("UNIQUE KEY"))
                        log.error("Problem during copying data from table " + statistics.tableName + ", " + message, e);
                }

                statistics.logIntermediateStatistics();
            }

        } catch (SQLException e) {
            log.error("Problem during copying data from table " + statistics.tableName + ", " + e.getMessage(), e);
            // The rows after this one are not copied, so the caller must see it, and may retry
            throw e;
        }
    }

    /**
     * Adds every row of the result set to one batch and commits once at the end. Statistics change
     * only after that commit, so a failed attempt leaves the counters as they were and the
     * row-by-row fallback counts from a clean state.
     */
    public static void batchCopyResultSet(ResultSet srcResultSet, ExtendedPreparedStatement dstInsertStatement,
                                          ColumnInfo columnInfo, CopyStatistics statistics) throws SQLException {
        final String[] columnNames = columnInfo.getColumnNames();
        final int[] columnTypes = columnInfo.getColumnTypes();
        final int columnCount = columnTypes.length;

        int recordCount = 0;
        long byteCount = 0;
        boolean success = false;
        try {
            while (srcResultSet.next()) {
                int j = 1;
                for (int i = 0; i < columnCount; i++) {
                    copyField(srcResultSet, dstInsertStatement, columnTypes[i], i + 1, columnNames[i]);
                    long res = DatabaseTableSpaceAnalyser.getFieldSize(columnTypes[i]);
                    if (res >= 0) byteCount += res;
                    else {
                        long tmp = srcResultSet.getLong(columnCount + j++);
                        byteCount += DatabaseTableSpaceAnalyser.getLobSize((int) tmp);
                    }
                }

                dstInsertStatement.addBatch();
                // Lets the statement run the pending batch early, as its buffer decides; those
                // rows are still uncommitted until the commit below.
                dstInsertStatement.executeBatchWhenBufferFull();
                recordCount++;
            }
            // An empty result set does no execute or commit and leaves the statistics unchanged.
            if (recordCount > 0) {
                dstInsertStatement.executeBatch();
                dstInsertStatement.getConnection().commit();
                statistics.incRecordCount(recordCount);
                statistics.incByteCount(byteCount);
                statistics.logIntermediateStatistics();
            }
            success = true;
        } finally {
            // On any exception, including the RuntimeException from copyField, the uncommitted
            // inserts of this attempt are rolled back before the exception reaches the caller,
            // which can then retry row by row without doubling rows.
            if (!success) dstInsertStatement.getConnection().rollback();
        }
    }

    /**
     * Runs selectSql once and sends its rows to the batched or the row-by-row copy; in the
     * row-by-row case the insert statement is prepared inside copyResultSetOneByOne.
     */
    public static void copyFromStatement(
            ExtendedConnection srcConnection, String selectSql, ExtendedConnection dstConnection, String insertSql,
            ColumnInfo columnInfo, CopyStatistics statistics, boolean batchCopy) throws SQLException {
        try (ExtendedPreparedStatement selectStatement = srcConnection.prepareStatement(selectSql)) {
            try (ResultSet resultSet = selectStatement.executeQuery()) {
                if (batchCopy) {
                    try (ExtendedPreparedStatement insertStatement = dstConnection.prepareStatement(insertSql)) {
                        batchCopyResultSet(resultSet, insertStatement, columnInfo, statistics);
                    }
                } else {
                    copyResultSetOneByOne(resultSet, dstConnection, insertSql, columnInfo, statistics);
                }
            }
        }
    }


    /**
     * Copies the rows of one chunk of row ids with fresh connections for each attempt. A
     * SQLRecoverableException restarts the whole chunk; any other exception ends the loop and
     * reaches the caller. There is no retry count, so the loop ends only on success or on such
     * another exception.
     */
    private static void copyChunks(
            final ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource,
            final String selectSql, final String insertSql,
            final ColumnInfo columnInfo, Object[] rowIds, CopyStatistics statistics, boolean batchCopy) throws SQLException {
        while (true) {
            try {
                try (ExtendedConnection srcConnection = srcDataSource.getConnection()) {
                    try (ExtendedConnection dstConnection = dstDataSource.getConnection()) {
                        // fill all MAX_CHUNKS parameters of the selectStatement, padding with the last row id
                        try (ExtendedPreparedStatement selectStatement = srcConnection.prepareStatement(selectSql)) {
                            final int length = rowIds.length;
                            // rowIds must be non-empty for this index; copyTable creates tasks
                            // only for non-empty chunks.
                            final Object lastObject = rowIds[length - 1];
                            // Example: chunk r1, r2, r3 binds r1, r2, r3 and then r3 seventeen
                            // more times; the repeated ids match no extra rows in an IN list.
                            for (int i = 0; i < MAX_CHUNKS; i++)
                                selectStatement.setObject(i + 1, i < length ? rowIds[i] : lastObject);

                            try (ResultSet resultSet = selectStatement.executeQuery()) {
                                if (batchCopy) {
                                    try (ExtendedPreparedStatement insertStatement = dstConnection.prepareStatement(insertSql)) {
                                        batchCopyResultSet(resultSet, insertStatement, columnInfo, statistics);
                                    }
                                } else {
                                    copyResultSetOneByOne(resultSet, dstConnection, insertSql, columnInfo, statistics);
                                }
                            }
                        }
                    }
                }
                // Reached only when the copy finished without exception; it ends the retry loop.
                return;
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies a whole table in one select, used when the source has no ROWID. Column names come
     * from the destination, so the select asks the source for the destination's columns, which
     * getCopyableTablesTableNames has already checked exist in the source.
     */
    private static void copyAll(
            final ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource, final String tableName,
            CopyStatistics statistics) throws SQLException {
        ColumnInfo dstColumnInfo = getCopyableColumnInfo(dstDataSource, tableName);
        String[] dstColumnNames = dstColumnInfo.getColumnNames();
        final String insertSql = SqlUtils.getInsertSql(tableName, dstColumnNames);
        final String selectSql = getSelectSql(tableName, dstColumnInfo, false);

        while (true) {
            try {
                try (ExtendedConnection srcConnection = srcDataSource.getConnection()) {
                    try (ExtendedConnection dstConnection = dstDataSource.getConnection()) {
                        try {
                            // A recoverable exception from the batched attempt is also caught by
                            // the handler below and leads to the slow copy; only an exception
                            // escaping the slow copy can reach the retry loop.
                            copyFromStatement(srcConnection, selectSql, dstConnection, insertSql, dstColumnInfo, statistics, true);
                        } catch (SQLException e1) {
                            log.warn("Fast copy failed, falling back to slow copy due to " + e1.getMessage());
                            // Reuses the same two connections; the failed batch attempt has
                            // already rolled back its uncommitted inserts.
                            copyFromStatement(srcConnection, selectSql, dstConnection, insertSql, dstColumnInfo, statistics, false);
                        }
                    }
                }
                return;
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
                }
            }
        }
    }

    /**
     * Example: table t with columns a and b, where b's field size is negative, gives "SELECT a, b,
     * OCTET_LENGTH(b) FROM t", and with useRowIds adds " WHERE ROWID IN(?, ?, ... ?)" with
     * MAX_CHUNKS placeholders.
     */
    private static String getSelectSql(String tableName, ColumnInfo columnInfo, boolean useRowIds) {
        String[] columnNames = columnInfo.getColumnNames();
        StringBuilder s = new StringBuilder("SELECT ");
        s.append(TextUtils.join(columnNames, ", "));
        int[] types = columnInfo.getColumnTypes();
        int n = types.length;
        for (int i = 0; i < n; ++i) {
            int fieldSize = DatabaseTableSpaceAnalyser.getFieldSize(types[i]);
            if (fieldSize < 0) {
                s.append(", OCTET_LENGTH(");
                s.append(columnNames[i]);
                s.append(')');
            }
        }

        s.append(" FROM ");
        s.append(tableName);
        if (useRowIds) {
            s.append(" WHERE ROWID IN(");
            final String[] rowIdQuestionMarks = new String[MAX_CHUNKS];
            Arrays.fill(rowIdQuestionMarks, "?");
            s.append(TextUtils.join(rowIdQuestionMarks, ", "));
            s.append(')');
        }

        return s.toString();
    }

    /**
     * Reads column names and types from the metadata of a SELECT * limited to one row, dropping
     * localIntId; arrays are filled with a separate write index j so the kept columns stay packed
     * at the front.
     */
    private static ColumnInfo getCopyableColumnInfo(final ExtendedDataSource dataSource, final String tableName) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.setMaxRows(1);
                try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName)) {
                    final ResultSetMetaData metaData = resultSet.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    int[] columnTypes = new int[columnCount];
                    String[] columnNames = new String[columnCount];
                    int j = 0;
                    for (int i = 0, n = columnNames.length; i < n; ++i) {
                        String columnName = metaData.getColumnName(i + 1);
                        if (!"localIntId".equalsIgnoreCase(columnName)) { // localIntId is not copied
                            if (TextUtils.isAllUpperCase(columnName))
                                columnName = columnName.toLowerCase();   // Provide column names as lower case
                            columnNames[j] = columnName;
                            columnTypes[j++] = metaData.getColumnType(i + 1);
                        }
                    }
                    // j is smaller than columnCount only when a localIntId column was dropped; the
                    // arrays are then trimmed to the j kept entries.
                    if (j != columnCount) {
                        columnNames = ObjectArrayUtils.resize(columnNames, new String[j]);
                        columnTypes = IntArrayUtils.resize(columnTypes, j);
                    }
                    return new ColumnInfo(columnNames, columnTypes);
                }
            }
        }
    }

    /**
     * Copies one table and returns the detected row and byte counts that replicate adds up.
     * Without ROWID support the whole table is copied in one pass and the empty TableCopySet
     * constant is returned; otherwise the table is split into chunks and copied in parallel on
     * executorService.
     */
    public static DatabaseTableSpaceAnalyser.TableCopySet copyTable(final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
                                         final String tableName, CopyStatistics statistics, ExecutorService executorService) throws SQLException {
        if (!srcDataSource.isRowIdKeywordSupported()) {
            log.info("Start copying records for " + tableName);
            long startTime = System.nanoTime();
            copyAll(srcDataSource, dstDataSource, tableName, statistics);
            if (log.isInfoEnabled())
                log.info(tableName + ": Copied " + statistics + " in " + DateUtils.formatDurationNanos(startTime));
            return DatabaseTableSpaceAnalyser.EMPTY_CHUNKED_ROW_IDS;
        }

        // The chunk count and the size value are passed through as they stand; each element of the
        // returned row id array becomes one chunk.
        DatabaseTableSpaceAnalyser.TableCopySet chunkedRowIdBox = DatabaseTableSpaceAnalyser.getChunkedRowIds(srcDataSource, tableName, MAX_CHUNKS, 262144L);
        Object[][] chunkedRowIds = chunkedRowIdBox.getRowIds();
        final int chunkCount = chunkedRowIds.length;

        // A table with no chunks returns right away, without reading destination metadata or
        // logging.
        if (chunkCount == 0) return chunkedRowIdBox;

        final long startTime = System.nanoTime();
        log.info("Start copying " + chunkedRowIdBox.getRecordCount() + " rows " + ByteSize.toString(chunkedRowIdBox.getByteCount()) + " for " + tableName);

        // The SQL is built once here and shared by all chunk tasks.
        final ColumnInfo dstColumnInfo = getCopyableColumnInfo(dstDataSource, tableName);
        final String[] columnNames = dstColumnInfo.getColumnNames();
        final String insertSql = SqlUtils.getInsertSql(tableName, columnNames);
        final String selectSql = getSelectSql(tableName, dstColumnInfo, true);
        final List<Callable<Void>> tasks = new ArrayList<>(chunkCount);
        try {
            // Each task tries the batched copy first; any failure except an Interruption is logged
            // and the same chunk is copied again row by row, while Interruption is rethrown so
            // cancellation stops the task.
            for (final Object[] rowIds : chunkedRowIds)
                if (rowIds.length != 0)
                    tasks.add(() -> {
                        try {
                            copyChunks(srcDataSource, dstDataSource, selectSql,
                                    insertSql, dstColumnInfo, rowIds, statistics, true);
                        } catch (Interruption interruption) {
                            throw interruption;
                        } catch (Throwable e) {
                            log.warn("Fast copy failed, falling back to slow copy due to " + e.getMessage());
                            copyChunks(srcDataSource, dstDataSource, selectSql,
                                    insertSql, dstColumnInfo, rowIds, statistics, false);
                        }
                        return null;
                    });

            // executorService is non-null here because replicate creates the pool under the same
            // isRowIdKeywordSupported test used at the top of this method.
            ThreadUtils.executeAllOrCancelAllOnInterrupt(executorService, tasks);

        } catch (Interruption e) {
            throw e;
        } catch (Throwable e) {
            // Other failures are logged and the table is treated as done, so replicate goes on
            // with the next table; an Interruption is rethrown instead.
            log.error("Could not copy table " + tableName, e);
        }

        if (log.isInfoEnabled())
            log.info(tableName + ": Copied " + statistics + " in " + chunkCount + " chunks in " + DateUtils.formatDurationNanos(startTime) + ' ' +
                    formatSpeed(statistics.getByteCount(), System.nanoTime() - startTime));
        return chunkedRowIdBox;
    }

    /**
     * Returns "" for runs under one second. Otherwise the speed is in units of 1,048,576 bytes per
     * second; for example 52,428,800 bytes in 2,000,000,000 ns gives 50 / 2 = 25.0 MB/s.
     */
    private static String formatSpeed(long bytes, long duration) {
        if (duration < 1E09) return "";
        float speed = bytes / 1.048576E06F / (duration / 1E09F);
        return TextUtils.format(speed, '.', 1, 1, new char[10]) + " MB/s";
    }

    /**
     * Copies tables one after another in group order; parallel work happens only inside copyTable
     * for one table's chunks.
     */
    private static void replicate(
            ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource, int tableCount,
            String[][] tablesGroups, ExecutorService executorService) throws SQLException {
        long startTime = System.nanoTime();
        CopyStatistics totalStatistics = new CopyStatistics(tableCount + " tables");

        // These detected totals come from the TableCopySet values returned by copyTable and stay
        // at zero for tables copied without ROWID; the summary line shows them only when the
        // record count is above zero.
        int recordsDetected = 0;
        long bytesDetected = 0;

        for (String[] tableGroupTableNames : tablesGroups) {
            for (String tableName : tableGroupTableNames) {
                CopyStatistics statistics = new CopyStatistics(tableName);
                DatabaseTableSpaceAnalyser.TableCopySet tableCopySet = copyTable(srcDataSource, dstDataSource, tableName, statistics, executorService);
                bytesDetected += tableCopySet.getByteCount();
                recordsDetected += tableCopySet.getRecordCount();
                totalStatistics.inc(statistics);
            }
        }

        if (log.isInfoEnabled())
            log.info("Replication complete: "
                    + (recordsDetected > 0 ? recordsDetected + " rows " + ByteSize.toString(bytesDetected) + ", copied " : "")
                    + totalStatistics + " from " + tableCount + " tables in " + DateUtils.formatDurationNanos(startTime) + ' ' +
                    formatSpeed(totalStatistics.getByteCount(), System.nanoTime() - startTime));
    }

    /**
     * Groups the tables by the destination's dependencies and copies them. The fixed four-thread
     * pool with an unbounded queue exists only when the source supports ROWID; otherwise null is
     * passed on and every table goes through copyAll. The pool is shut down in finally, which
     * waits up to ten days for running tasks.
     */
    public static void replicate(ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource, String[] tableNames) throws SQLException {
        if (srcDataSource == dstDataSource) return;
        String[][] tableGroups = DatabaseTableDependenciesAnalyser.getTableGroups(dstDataSource, tableNames);
        final ExecutorService executorService = !srcDataSource.isRowIdKeywordSupported() ? null : new ThreadPoolExecutor(
                4, 4, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                ThreadUtils.createThreadFactory(THREAD_GROUP, 4, "_database-replicator-")
        );
        try {
            replicate(srcDataSource, dstDataSource, tableNames.length, tableGroups, executorService);
        } finally {
            if (executorService != null) {
                executorService.shutdown();
                ThreadUtils.awaitTermination(executorService, 10, TimeUnit.DAYS);
            }
        }
    }

    /**
     * Column 4 of DatabaseMetaData.getPrimaryKeys is COLUMN_NAME; names are lower-cased so the
     * comparison in verifyPrimaryKeys ignores case.
     */
    private static Set<String> getLowerCasePrimaryKeyColumnNames(ExtendedDataSource srcDataSource, String tableName) throws SQLException {
        Set<String> res = new HashSet<>();
        try (ExtendedConnection connection = srcDataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getPrimaryKeys(null, null, tableName)) {
                while (rs.next()) {
                    String columnName = rs.getString(4);
                    res.add(columnName.toLowerCase());
                }
            }
        }
        return res;
    }

    /**
     * WHERE 1=2 returns no rows, so only the result set metadata is read; LinkedHashSet keeps the
     * column order.
     */
    private static Set<String> getLowerCaseColumnNames(ExtendedDataSource dstDataSource, String tableName) throws SQLException {
        Set<String> res = new LinkedHashSet<>();
        try (Connection connection = dstDataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.setMaxRows(1);
                try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2")) {
                    String[] columnNames = SqlUtils.getColumnNames(resultSet.getMetaData());
                    for (String columnName : columnNames) {
                        res.add(columnName.toLowerCase());
                    }
                }
            }
        }
        return res;
    }

    /**
     * A destination without primary key accepts any source. Otherwise every source key column must
     * be a destination key column: source {id} with destination {id, version} passes, and source
     * {id, version} with destination {id} is skipped.
     */
    private static boolean verifyPrimaryKeys(ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource, final String tableName) throws SQLException {
        Set<String> srcPrimaryKeys = getLowerCasePrimaryKeyColumnNames(srcDataSource, tableName);
        Set<String> dstPrimaryKeys = getLowerCasePrimaryKeyColumnNames(dstDataSource, tableName);
        if (dstPrimaryKeys.isEmpty()) return true;
        if (!dstPrimaryKeys.containsAll(srcPrimaryKeys)) {
            log.info("Skipping " + tableName + " due to difference in primary keys, src " + srcPrimaryKeys + ", dst " + dstPrimaryKeys);
            return false;
        }
        return true;
    }

    /**
     * Every destination column must exist in the source, because the copy selects the
     * destination's column list from the source. The removeAll only narrows the local set to the
     * missing columns for the log message.
     */
    private static boolean verifyColumnNames(ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource, String tableName) throws SQLException {
        Set<String> srcColumnNamesSet = getLowerCaseColumnNames(srcDataSource, tableName);
        Set<String> dstColumnNamesSet = getLowerCaseColumnNames(dstDataSource, tableName);
        if (dstColumnNamesSet.isEmpty()) return false;
        if (srcColumnNamesSet.containsAll(dstColumnNamesSet)) return true;
        dstColumnNamesSet.removeAll(srcColumnNamesSet);
        log.info("Skipping " + tableName + " due to difference in available columns, " + dstColumnNamesSet);
        return false;
    }

    /**
     * Filters dstTableNames in place and returns it when nothing was removed, or a shorter array
     * otherwise. Fixed names such as DUAL are dropped without being reported; other tables are
     * kept only when they exist in the source and pass the key and column checks.
     */
    public static String[] getCopyableTablesTableNames(ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource,
            String[] srcTableNames, String[] dstTableNames) throws SQLException {
        if (srcDataSource == dstDataSource) return StringArrayUtils.EMPTY_ARRAY;

        Set<String> upperCaseSrcTableNames = new HashSet<>();
        for (String srcTableName : srcTableNames) {
            upperCaseSrcTableNames.add(srcTableName.toUpperCase());
        }
        Set<String> skippedDstTableNames = new HashSet<>();

        // Passed to and returned from checkInterrupted so that it can track when it last checked
        // for interruption.
        long lastCheckNanoTime = Long.MIN_VALUE;
        int j = 0;
        int n = dstTableNames.length;
        for (int i = 0; i < n; ++i) {
            String tableName = dstTableNames[i];
            String upperCaseTableName = tableName.toUpperCase();
            if ("DUAL".equals(upperCaseTableName)
                    || "CURRENTSESSIONS".equals(upperCaseTableName) || "LOCALINTIDVERSION".equals(upperCaseTableName)
                    || "LASTDATABASECOMPACT".equals(upperCaseTableName)
                    || "SYNCHTIMES".equals(upperCaseTableName) || "LASTDATABASECONNECTION".equals(upperCaseTableName)
                    || "DATABASECREATETIME".equals(upperCaseTableName)) continue;

            lastCheckNanoTime = ThreadUtils.checkInterrupted(lastCheckNanoTime);
            // The source name list is compared in upper case first, and tableOrViewExists is asked
            // only for names not in it; the verify calls run only for tables that exist, because
            // && stops at the first false.
            if ((upperCaseSrcTableNames.contains(upperCaseTableName) || srcDataSource.tableOrViewExists(tableName))
                    && verifyPrimaryKeys(srcDataSource, dstDataSource, tableName)
                    && verifyColumnNames(srcDataSource, dstDataSource, tableName)) {
                // Compacts kept names toward the front: for [A, DUAL, B] with B passing, A stays
                // at 0, DUAL is dropped, B moves to 1, and the result is resized to [A, B].
                if (i != j) dstTableNames[j] = tableName;
                j++;
            } else skippedDstTableNames.add(upperCaseTableName);
        }

        if (!skippedDstTableNames.isEmpty())
            log.info("Skipping " + TextUtils.join(skippedDstTableNames.toArray(new String[skippedDstTableNames.size()]), ", "));
        if (j == n) return dstTableNames;
        return ObjectArrayUtils.resize(dstTableNames, j);
    }

    /**
     * Top-level entry: lists the tables on both sides, keeps the copyable ones and replicates
     * them; "Replication ended." is logged even when an exception or interruption ends the run.
     */
    public static void replicate(ExtendedDataSource srcDataSource, ExtendedDataSource dstDataSource) throws SQLException {
        if (srcDataSource == dstDataSource) return;
        try {
            ThreadUtils.checkInterrupted();
            long startTimeNanos = System.nanoTime();
            if (log.isInfoEnabled()) {
                log.info("Starting replication from " + srcDataSource + " to " + dstDataSource +
                        " using " + Math.min(4, srcDataSource.getConnectionCount()) + " + " + dstDataSource.getConnectionCount() + " connections");
                log.info("Determining tables that can be copied...");
            }

            String[] srcTableNames = SqlUtils.getTableNames(srcDataSource);
            String[] dstTableNames = SqlUtils.getTableNames(dstDataSource);

            String[] tableNames = DatabaseReplicator.getCopyableTablesTableNames(srcDataSource, dstDataSource, srcTableNames, dstTableNames);

            if (log.isInfoEnabled()) {
                log.info("Found " + tableNames.length + " tables in " + DateUtils.formatDurationNanos(startTimeNanos) + " that can be copied");
            }

            DatabaseReplicator.replicate(srcDataSource, dstDataSource, tableNames);
        } finally {
            log.info("Replication ended.");
        }
    }
}
