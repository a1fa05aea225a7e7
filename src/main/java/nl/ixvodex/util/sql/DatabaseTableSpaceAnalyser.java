package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

/**
 * Methods for analysing the space used by the rows of a table.
 *
 * Input tables will in general not be modified.
 */
public final class DatabaseTableSpaceAnalyser {
    private static final Logger log = Logger.getLogger(DatabaseTableSpaceAnalyser.class);

    private DatabaseTableSpaceAnalyser() {
    }

    /**
     * This is the result returned for a table with no rows.
     */
    static final TableCopySet EMPTY_CHUNKED_ROW_IDS = new TableCopySet(new Object[0][0], 0, 0);

    /**
     * Details of the rowIds for the data chunks in a table copy
     */
    public static class TableCopySet {
        private final Object[][] rowIds;
        private final long byteCount;
        private final int recordCount;

        /**
         * @param rowIds data chunks
         * @param byteCount row data byte size
         * @param recordCount number of records
         */
        public TableCopySet(final Object[][] rowIds, final long byteCount, final int recordCount) {
            this.rowIds = rowIds;
            this.byteCount = byteCount;
            this.recordCount = recordCount;
        }

        public Object[][] getRowIds() {
            return rowIds;
        }

        public long getByteCount() {
            return byteCount;
        }

        public int getRecordCount() {
            return recordCount;
        }
    }

    /**
     * Collected meta data for the column types of table on database
     */
    private static final class TableMetaData {
        private final String[] columnNames;
        private final int[] fieldSizes;
        private final String[] lobColumns;
        private final int columnCount;
        private final String[] varcharColumns;

        /**
         * @param columnCount number of columns
         * @param columnNames names of the columns
         * @param fieldSizes type specific fixed size in bytes, -1 for dynamic size, -2 for lob
         * @param varcharColumns columns with dynamic size
         * @param lobColumns columns with lob size
         */
        private TableMetaData(final int columnCount, final String[] columnNames, final int[] fieldSizes, final String[] lobColumns, final String[] varcharColumns) {
            this.columnCount = columnCount;
            this.columnNames = columnNames;
            this.fieldSizes = fieldSizes;
            this.lobColumns = lobColumns;
            this.varcharColumns = varcharColumns;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public int[] getFieldSizes() {
            return fieldSizes;
        }

        public String[] getVarcharColumns() {
            return varcharColumns;
        }

        public String[] getLobColumns() {
            return lobColumns;
        }
    }

    /**
     * Collect the needed info from meta data of table
     *
     * @param srcDataSource the source data set
     * @param tableName name of the table
     * @return collected table meta data
     * @throws SQLException if java sql driver detects an error (like violated requirement)
     */
    private static TableMetaData getTableMetaData(final ExtendedDataSource srcDataSource, final String tableName, final boolean varcharColumnSum) throws SQLException {
        // Recoverable SQL errors are retried indefinitely on a fresh connection. Any other
        // exception is wrapped in a SQLException and ends the call.
        while (true) {
            try {
                try (final Connection connection = srcDataSource.getConnection();
                     final PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE 1=2")) {
                    statement.setMaxRows(1);
                    try (final ResultSet resultSet = statement.executeQuery()) {
                        final ResultSetMetaData metaData = resultSet.getMetaData();
                        final int columnCount = metaData.getColumnCount();
                        final int[] fieldSizes = new int[columnCount];
                        final String[] columnNames = new String[columnCount];
                        final List<String> varcharColumns = new ArrayList<>();
                        final List<String> lobColumns = new ArrayList<>();
                        for (int i = 0; i < columnCount; i++) {
                            final int columnType = metaData.getColumnType(i + 1);
                            final String columnName = metaData.getColumnName(i + 1);
                            columnNames[i] = columnName;
                            final int fieldSize = getFieldSize(columnType);
                            fieldSizes[i] = fieldSize;
                            // Variable-size columns either go into one aggregate SUM query, which
                            // returns a single row, or are measured per row like lobs. The choice
                            // depends on varcharColumnSum.
                            if (fieldSize == -1) {
                                if (varcharColumnSum) {
                                    varcharColumns.add("SUM(OCTET_LENGTH(" + columnName + "))");
                                } else {
                                    lobColumns.add("OCTET_LENGTH(" + columnName + ')');
                                }
                            } else if (fieldSize == -2) {
                                lobColumns.add("OCTET_LENGTH(" + columnName + ')');
                            }
                        }
                        // Both expression lists are built in column order. This lets callers match
                        // result columns to columns by walking fieldSizes and taking the next
                        // result index for each -1 or -2 entry.
                        return new TableMetaData(columnCount, columnNames, fieldSizes, lobColumns.toArray(new String[lobColumns.size()]), varcharColumns.toArray(new String[varcharColumns.size()]));
                    }
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
                }
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Report the estimated data size of a database by adding
     * all table sizes, and if possible the actual file size.
     * Report is written as info log messages.
     *
     * @param dataSource the database to analyse
     */
    public static void run(final ExtendedDataSource dataSource) {
        try {
            long actualFileSize = dataSource.getSize();
            long databaseSize = 0;
            for (String tableName : SqlUtils.getTableNames(dataSource)) {
                try {
                    // A table whose size cannot be determined is left out of the total and does
                    // not stop the run for the other tables.
                    databaseSize += runTable(dataSource, tableName);
                } catch (SQLException ignore) {
                }
            }
            log.info("Calculated database size " + ByteSize.toString(databaseSize));
            // A value of -1 from getSize means the file size is not available.
            if (actualFileSize != -1) {
                log.info("Actual database size " + ByteSize.toString(actualFileSize));
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Estimate the storage space used by a single table.
     *
     * @param dataSource the source data set
     * @param tableName name of the table
     * @return byte count in the rows (columns) of a table
     * @throws SQLException if java sql driver detects an error (like violated requirement)
     */
    public static long runTable(final ExtendedDataSource dataSource, final String tableName) throws SQLException {
        int rowCount = getRowCount(dataSource, tableName);
        if (rowCount == 0) {
            log.info("Table " + tableName + " :  0 rows ");
            return 0;
        }
        // Empty tables return before the metadata query, so only non-empty tables cost the extra
        // queries.
        TableMetaData tableMetaData = getTableMetaData(dataSource, tableName, true);
        int columnCount = tableMetaData.getColumnCount();
        int[] fieldSizes = tableMetaData.getFieldSizes();

        List<String> msg = new ArrayList<>();
        long[] totalColumnSizes = new long[columnCount];
        for (int i = 0; i < columnCount; i++) {
            int fixedColumnSize = fieldSizes[i];
            if (fixedColumnSize >= 0) {
                // Fixed-size totals are computed in long so that size times row count cannot
                // overflow int. Example: 8 bytes times 300,000,000 rows is 2.4e9.
                totalColumnSizes[i] = (long) fixedColumnSize * rowCount;
            }
        }
        String[] varcharColumns = tableMetaData.getVarcharColumns();
        if (varcharColumns.length > 0) {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT " + TextUtils.join(varcharColumns, ',') + " FROM " + tableName)) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    boolean next = resultSet.next();
                    // An aggregate query without GROUP BY always returns exactly one row, even for
                    // an empty table.
                    assert next;
                    int j = 1;
                    for (int i = 0; i < columnCount; i++) {
                        if (fieldSizes[i] == -1) {
                            // The SUM results arrive in the same order as the -1 entries in
                            // fieldSizes, so j advances only on those columns.
                            totalColumnSizes[i] = resultSet.getLong(j++);
                        }
                    }
                }
            }
        }
        String[] lobColumns = tableMetaData.getLobColumns();
        if (lobColumns.length > 0) {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT " + TextUtils.join(lobColumns, ',') + " FROM " + tableName)) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    // Lob sizes are estimated per row, because getLobSize adds overhead that
                    // depends on each value's own length and cannot be applied to a sum.
                    while (resultSet.next()) {
                        int j = 1;
                        for (int i = 0; i < columnCount; i++) {
                            if (fieldSizes[i] == -2) {
                                totalColumnSizes[i] += getLobSize(resultSet.getInt(j++));
                            }
                        }
                    }
                }
            }
        }

        String[] columnNames = tableMetaData.getColumnNames();
        long tableSize = LongArrayUtils.sum(totalColumnSizes);
        msg.clear();
        msg.add("Table " + tableName + " : " + rowCount + " rows " + ByteSize.toString(tableSize));
        if (rowCount != 0) {
            for (int i = 0; i < totalColumnSizes.length; i++) {
                msg.add(columnNames[i] + ' ' + ByteSize.toString(totalColumnSizes[i]));
            }
        }
        // The table total and the per-column sizes are logged as one line separated by semicolons.
        log.info(TextUtils.join(msg, ';', '\0'));

        return tableSize;
    }

    /**
     * Cluster the rowIds of a table in groups with approximately the same weighted row total.
     *
     * @param srcDataSource the source data set
     * @param tableName name of the table to copy
     * @param maxChunkCount maximum number of records per chunck
     * @param maxChunkByteSize maximum number of bytes per chunck
     * @return detailed info on the processed rows
     * @throws SQLException if java sql driver detects an error (like violated requirement)
     */
    public static TableCopySet getChunkedRowIds(final ExtendedDataSource srcDataSource, final String tableName,
                                                final int maxChunkCount, final long maxChunkByteSize) throws SQLException {
        int rowCount = getRowCount(srcDataSource, tableName);
        if (rowCount == 0) {
            // This is one shared instance for every empty table, holding zero chunks, zero bytes
            // and zero records.
            return EMPTY_CHUNKED_ROW_IDS;
        }
        long startTime = System.nanoTime();

        // With varcharColumnSum false, variable-size columns are measured per row together with
        // the lobs. Each record's byte size then includes its actual varchar lengths.
        TableMetaData tableMetaData = getTableMetaData(srcDataSource, tableName, false);
        int columnCount = tableMetaData.getColumnCount();
        int[] fieldSizes = tableMetaData.getFieldSizes();

        long fixedRowSize = 0;
        for (int i = 0; i < columnCount; i++) {
            int fixedColumnSize = fieldSizes[i];
            if (fixedColumnSize >= 0) {
                fixedRowSize += fixedColumnSize;
            }
        }

        String[] lobColumns = tableMetaData.getLobColumns();
        final int lobCount = lobColumns.length;
        boolean lobs = lobCount > 0;

        // The chunk keys are ROWID values, so the database must expose a ROWID pseudo column. The
        // lob length expressions follow ROWID in the same order as the lob columns in the
        // metadata.
        String sql =
                lobs
                        ? "SELECT ROWID, " + TextUtils.join(lobColumns, ',') + " FROM " + tableName
                        : "SELECT ROWID FROM " + tableName;
        // A SQLRecoverableException restarts the whole scan on a new connection, with no limit on
        // the number of attempts. The result lists are created inside the loop, so a partial scan
        // is discarded and no row id is counted twice.
        while (true) {
            List<Object[]> res = new ArrayList<>();
            List<Object> copyableRowIds = new ArrayList<>();
            try {
                long largestChunkByteSize = 0;
                int recordsCount = 0;
                long totalSize = 0;
                long chunkByteSize = 0;
                try (
                        ExtendedConnection connection = srcDataSource.getConnection();
                        PreparedStatement statement = connection.prepareStatement(sql)) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        int chunkCount = 0;
                        while (resultSet.next()) {
                            long recordByteSize = fixedRowSize;
                            if (lobs) {
                                for (int i = 0; i < lobCount; i++) {
                                    // Column 1 is ROWID, so the measured lengths start at column
                                    // 2. They are added as raw octet lengths, without the
                                    // getLobSize overhead used in runTable.
                                    recordByteSize += resultSet.getInt(i + 2);
                                }
                            }
                            // A chunk is closed before the current record is added, once it holds
                            // maxChunkCount records or the record would push it past
                            // maxChunkByteSize. The chunkCount > 0 guard means a single record
                            // larger than maxChunkByteSize still gets a chunk of its own, so
                            // chunks can exceed the byte limit. The log line at the end reports
                            // this case. Example: with a limit of 100 bytes and records of 60, 50
                            // and 120 bytes, the chunks are [60], [50] and [120].
                            if (chunkCount >= maxChunkCount || chunkCount > 0 && chunkByteSize + recordByteSize > maxChunkByteSize) {
                                Object[] array = copyableRowIds.toArray(new Object[copyableRowIds.size()]);
                                res.add(array);
                                totalSize += chunkByteSize;
                                if (chunkByteSize > largestChunkByteSize) {
                                    largestChunkByteSize = chunkByteSize;
                                }
                                recordsCount += array.length;
                                chunkByteSize = 0;
                                chunkCount = 0;
                                copyableRowIds.clear();
                            }

                            copyableRowIds.add(resultSet.getObject(1));
                            chunkByteSize += recordByteSize;
                            chunkCount++;
                        }
                    }
                }
                // The last chunk is never closed inside the loop, so it is flushed here. The check
                // skips an empty chunk when no rows are returned.
                if (!copyableRowIds.isEmpty()) {
                    Object[] array = copyableRowIds.toArray(new Object[copyableRowIds.size()]);
                    res.add(array);
                    recordsCount += array.length;
                    totalSize += chunkByteSize;
                    if (chunkByteSize > largestChunkByteSize) {
                        largestChunkByteSize = chunkByteSize;
                    }
                }
                if (log.isInfoEnabled()) {
                    log.info(tableName + ": Found " + res.size() + " chunks of " + recordsCount + " rows " + ByteSize.toString(totalSize) +
                            " and a maximum of " + ByteSize.toString(largestChunkByteSize) +
                            " in " + DateUtils.formatDurationNanos(startTime) +
                            (largestChunkByteSize > maxChunkByteSize ? " (exceeded maxBlockSize)" : ""));
                }
                // recordsCount is the number of row ids actually read. It can differ from the
                // earlier COUNT if the table changes between the two queries.
                return new TableCopySet(res.toArray(new Object[res.size()][]), totalSize, recordsCount);
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
                }
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Count the number of records in a table.
     *
     * @param connection connection to the database
     * @param tableName name of the table
     * @return number of rows in the table
     * @throws SQLException if java sql driver detects an error (like violated requirement)
     */
    public static int getRowCount(final Connection connection, final String tableName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(1) FROM " + tableName)) {
            try (ResultSet resultSet = statement.executeQuery()) {
                boolean next = resultSet.next();
                // COUNT without GROUP BY always yields exactly one row.
                assert next;
                return resultSet.getInt(1);
            }
        }
    }

    /**
     * Count the total number of records in a table with error handling.
     *
     * @param extendedDataSource the source data set
     * @param tableName name of the table
     * @return number of rows in the table
     * @throws SQLException if java sql driver detects an irresolvable error (like violated requirement)
     */
    public static int getRowCount(final ExtendedDataSource extendedDataSource, final String tableName) throws SQLException {
        // This variant retries on SQLRecoverableException with a fresh connection each time. The
        // Connection variant leaves error handling to the caller.
        while (true) {
            try {
                try (final ExtendedConnection connection = extendedDataSource.getConnection()) {
                    return getRowCount(connection, tableName);
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
                }
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Rough estimate of the stored size of a lob
     *
     * @param length length of actual data
     * @return number of bytes occupied in database table
     */
    static int getLobSize(final int length) {
        // An empty lob is estimated at an 8-byte reference only.
        if (length == 0) {
            return 8;
        }
        // Below 100 bytes, a fixed 58 bytes is added to the data. Example: 40 bytes gives 98.
        if (length < 100) {
            return 58 + length;
        }
        // Below one page, the estimate is 1.5 times the length plus 8. Example: 1000 bytes gives
        // 1508.
        if (length < 4096) {
            return length * 3 / 2 + 8;
        }
        // Larger lobs are rounded up to whole 4096-byte pages plus 8. Example: 5000 bytes needs 2
        // pages, giving 8200; exactly 8192 bytes gives 8200 as well.
        int pageSize = 4096;
        int pageCount = (length % pageSize) == 0 ? length / pageSize : length / pageSize + 1;
        return pageCount * pageSize + 8;
    }

    /**
     * Data type specific size
     *
     * @param columnType JDBC type
     * @return -1 for variable size, -2 for lob, 0 for unknown size
     */
    public static int getFieldSize(final int columnType) {
        // Callers treat -1 as variable size, measured with OCTET_LENGTH, and -2 as lob, sized per
        // row with getLobSize. Any type not listed returns 0, so it adds nothing to the estimates.
        switch (columnType) {
            case -7:     //java.sql.Types.BIT
                return 1;
            case -6:     //java.sql.Types.TINYINT
                return 2;
            case -5:     //java.sql.Types.BIGINT
                return 8;
            case -4:     //java.sql.Types.LONGVARBINARY
                return -1;
            case -3:     //java.sql.Types.VARBINARY
                return -1;
            case -2:     //java.sql.Types.BINARY
                return 1;
            case -1:     //java.sql.Types.LONGVARCHAR
                return -1;
            case 0:      //java.sql.Types.NULL
                return 1;
            case 1:      //java.sql.Types.CHAR
                return 1;
            case 2:      //java.sql.Types.NUMERIC
                return 4;
            case 3:      //java.sql.Types.DECIMAL
                return 8;
            case 4:      //java.sql.Types.INTEGER
                return 4;
            case 5:      //java.sql.Types.SMALLINT
                return 2;
            case 6:      //java.sql.Types.FLOAT
                return 4;
            case 7:      //java.sql.Types.REAL
                return 4;
            case 8:      //java.sql.Types.DOUBLE
                return 8;
            case 12:     //java.sql.Types.VARCHAR
                return -1;
            case 16:     //java.sql.Types.BOOLEAN
                return 1;
            case 70:     //java.sql.Types.DATALINK
                return -1;
            case 91:     //java.sql.Types.DATE
                return 8;
            case 92:     //java.sql.Types.TIME
                return 8;
            case 93:     //java.sql.Types.TIMESTAMP
                return 8;
            case 1111:   //java.sql.Types.OTHER
                return -1;
            case 2000:   //java.sql.Types.JAVA_OBJECT
                return -1;
            case 2001:   //java.sql.Types.DISTINCT
                return -1;
            case 2002:   //java.sql.Types.STRUCT
                return -1;
            case 2003:   //java.sql.Types.ARRAY
                return -1;
            case 2004:   //java.sql.Types.BLOB
                return -2;
            case 2005:   //java.sql.Types.CLOB
                return -2;
            case 2006:   //java.sql.Types.REF
                return -1;
        }
        return 0;
    }
}
