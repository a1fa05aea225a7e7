package nl.ixvodex.util.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.sql.MemoryResultSet;

import org.apache.log4j.Logger;

public final class DBaseUtils {

    private static final Logger log = Logger.getLogger(DBaseUtils.class);

    public static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

    private DBaseUtils() {
    }

    public static void copy(File input, File output, int[] rows, Map<String, String> columnMap) throws IOException {
        final DBaseColumn[] columns;
        try (InputStream in = FileUtils.newBufferedInputStream(input)) {
            boolean compressed = "dbz".equalsIgnoreCase(FileUtils.getFileExt(output));
            columns = createColumns(in, input.getName(), compressed, rows, columnMap);
        }
        Transaction transaction = new Transaction();
        try (InputStream in = FileUtils.newBufferedInputStream(input)) {
            try (OutputStream out = FileUtils.newBufferedOutputStream(output, transaction)) {
                copy(in, input.getPath(), out, output.getPath(), columns, rows);
                transaction.commit();
            }
        }
    }

    /**
     * Copies the contents of the DBF/DBZ file represented by {@code inputStream} to {@code outputStream} using the specified
     * {@code columns}.
     *
     * @param inputStream            stream to read from
     * @param virtualInputFileName   name of the input stream; used in exceptions thrown while reading
     * @param outputStream           stream used for writing of the DBF file
     * @param virtualOutputFileName  name for a new and possibly different DBF file; a 'dbz' extension selects the
     *                               compressed format
     * @param outColumns columns to be added to the new DBF file; it is possible to leave out columns by specifying
     *                               {@code null}
     * @param selectedRows           selected records; if {@code null} all records are copied; must be ascending
     * @throws IllegalArgumentException if {@code selectedRows != null} and {@code selectedRows} is not
     *                                  {@link IntArrayUtils#isAscending(int[]) ascending}
     */
    public static void copy(final InputStream inputStream, final String virtualInputFileName, final OutputStream outputStream, final String virtualOutputFileName,
                            DBaseColumn[] outColumns, final int[] selectedRows) throws IOException {
        // Verify
        if (inputStream == null) throw new IllegalArgumentException("inputStream == null");
        if (outputStream == null) throw new IllegalArgumentException("outputStream == null");
        if (outColumns == null) throw new IllegalArgumentException("outColumns == null");
        if (selectedRows != null && !IntArrayUtils.isAscending(selectedRows))
            throw new IllegalArgumentException("selectedRows != null && !IntArrayUtils.isAscending(selectedRows)");

        // Open
        DBaseFileReader in = new DBaseFileReader(inputStream, virtualInputFileName, DEFAULT_CHARSET, TimeZoneUtils.GMT);
        DBaseFileWriter out = new DBaseFileWriter(new UncloseableOutputStream(outputStream), virtualOutputFileName, DEFAULT_CHARSET, TimeZoneUtils.GMT);
        if (selectedRows == null)
            out.setUpdateTime(in.getUpdateTime());

        // Preprocess outColumns
        DBaseColumn[] inColumns = new DBaseColumn[outColumns.length];
        int outputIndex = 0;
        for (int i = 0; i < inColumns.length; i++) {
            final DBaseColumn outColumn = outColumns[i];
            if (outColumn != null) {
                inColumns[outputIndex] = in.getColumn(i);
                outColumns[outputIndex] = outColumn;
                outputIndex++;
            }
        }
        if (outputIndex != outColumns.length) {
            inColumns = ObjectArrayUtils.resize(inColumns, new DBaseColumn[outputIndex]);
            outColumns = ObjectArrayUtils.resize(outColumns, new DBaseColumn[outputIndex]);
        }

        // Write
        try {
            final int rows = selectedRows == null ? in.getRows() : selectedRows.length;
            boolean compressed = "dbz".equalsIgnoreCase(FileUtils.getFileExt(virtualOutputFileName));
            out.setVersion(compressed ? DBaseVersion.VII : in.getVersion());
            out.setRows(rows);
            outColumns = out.addColumnsBasedOn(outColumns);
            out.writeHeader();
            copyRows(in, inColumns, out, outColumns, selectedRows);
            out.writeEndOfFileMark();
        } finally {
            out.close();
        }
    }

    /**
     * Copies the specified {@code selectedRows} from the DBF/DBZ file {@code in} to {@code out}.
     */
    private static void copyRows(final DBaseFileReader in, final DBaseColumn[] inColumns, final DBaseFileWriter out, final DBaseColumn[] outColumns, final int[] selectedRows) throws IOException {
        assert selectedRows == null || IntArrayUtils.isAscending(selectedRows);

        // Loop records
        final byte[] buffer = new byte[DBaseColumn.getMaximumLength(outColumns)];
        if (selectedRows == null) {
            while (in.next()) {
                copyRow(in, inColumns, out, outColumns, buffer);
                out.writeRow();
            }
        } else {
            int row = -1;
            for (final int selectedRow : selectedRows) {
                if (row + 1 != selectedRow)
                    in.skip(selectedRow - row - 1);
                final boolean successful = in.next();
                row = selectedRow;
                if (!successful) throw new EOFException(in.getVirtualFileName());
                copyRow(in, inColumns, out, outColumns, buffer);
                out.writeRow();
            }
        }
    }


    public static DBaseColumn[] createColumns(final InputStream in, final String virtualInputFileName,
                                              final boolean compressed, final int[] selectedRows, final Map<String, String> columnMap) throws IOException {
        try (DBaseFileReader reader = new DBaseFileReader(in, virtualInputFileName, DEFAULT_CHARSET, TimeZoneUtils.GMT)) {
            return createColumns(reader, columnMap, selectedRows, compressed);
        }
    }

    /**
     * Creates columns based on analysis of specified {@code inColumns} and {@code selectedRows}.
     *
     * @param in           file to read columns analysis from
     * @param columnMap    original column name -> possibly different column name map; {@code null} for all columns with the same
     *                     name
     * @param selectedRows {@code null} for all rows
     * @param compressed   whether the columns are created for the compressed format
     */
    private static DBaseColumn[] createColumns(final DBaseFileReader in, final Map<String, String> columnMap, final int[] selectedRows, boolean compressed) throws IOException {
        // Init
        final int columns = in.getColumns();
        final UniqueList<String>[] uniqueLists = new UniqueList[columns];
        final int[] decimals = new int[columns];
        final int[] lengths = new int[columns];
        Arrays.fill(lengths, 1);
        final long[] minScaledValues = new long[columns];
        final long[] maxScaledValues = new long[columns];

        // Loop and analyze values
        DBaseColumn[] inColumns = new DBaseColumn[in.getColumns()];
        int outputIndex = 0;
        for (int inputIndex = 0; inputIndex < inColumns.length; inputIndex++) {
            final DBaseColumn inColumn1 = in.getColumn(inputIndex);
            if (columnMap != null && !columnMap.containsKey(inColumn1.getName())) continue;
            inColumns[outputIndex++] = inColumn1;
        }
        if (inColumns.length != outputIndex) {
            inColumns = ObjectArrayUtils.resize(inColumns, new DBaseColumn[outputIndex]);
        }

        if (selectedRows == null) {
            while (in.next()) {
                analyzeRow(in, inColumns, uniqueLists, decimals, lengths, minScaledValues, maxScaledValues);
            }
        } else {
            int row = -1;
            for (final int selectedRow : selectedRows) {
                if (row + 1 != selectedRow)
                    in.skip(selectedRow - row - 1);
                final boolean successful = in.next();
                row = selectedRow;
                if (!successful) throw new EOFException(in.getVirtualFileName());
                analyzeRow(in, inColumns, uniqueLists, decimals, lengths, minScaledValues, maxScaledValues);
            }
        }

        // Create output columns
        final DBaseColumn[] outColumns = new DBaseColumn[in.getColumns()];
        outputIndex = 0;
        for (int inputIndex = 0; inputIndex < outColumns.length; inputIndex++) {
            final String oldName = in.getColumn(inputIndex).getName();
            final String newName = columnMap == null ? oldName : columnMap.get(oldName);
            if (newName == null) continue;
            final DBaseColumn inColumn = inColumns[outputIndex];
            outColumns[inputIndex] = createColumn(inColumn.getType(), inColumn, newName, compressed, uniqueLists[outputIndex],
                    lengths[outputIndex], decimals[outputIndex], minScaledValues[outputIndex], maxScaledValues[outputIndex]);
            outputIndex++;
        }

        // Return
        return outColumns;
    }


    private static void analyzeRow(final DBaseFileReader in, final DBaseColumn[] inColumns,
                                   final UniqueList<String>[] uniqueLists, final int[] decimals,
                                   final int[] lengths, final long[] minScaledValue, final long[] maxScaledValue) throws IOException {
        // Loop columns
        for (int i = 0; i < inColumns.length; i++) {
            final DBaseColumn inColumn = inColumns[i];
            switch (inColumn.getType()) {
                case CHARACTER:
                    final String stringValue = in.getString(inColumn);
                    analyzeCharacter(stringValue, uniqueLists, lengths, i);
                    continue;
                case NUMERIC:
                    final String numericValue = in.getString(inColumn);
                    analyzeNumeric(numericValue, decimals, lengths, minScaledValue, maxScaledValue, i);
                    continue;
                default:
                    continue;
            }
        }
    }

    private static void analyzeCharacter(String stringValue, UniqueList<String>[] uniqueLists, int[] lengths, int index) {
        if (stringValue == null) return;

        // Uniqueness
        UniqueList<String> uniqueList = uniqueLists[index];
        if (uniqueList == null)
            uniqueLists[index] = uniqueList = new UniqueList<String>();

        // Length
        if (stringValue.length() > lengths[index])
            lengths[index] = stringValue.length();

        // Add to uniqueness
        uniqueList.addIfAbsent(stringValue);
    }

    private static void analyzeNumeric(final String value, final int[] decimals, final int[] lengths,
                                       final long[] minScaledValues, final long[] maxScaledValues, final int i) {
        if (value == null || value.isEmpty()) return;
        // Check decimals
        final int newDecimals = TextUtils.getNumberOfDecimals(value, '.');
        if (newDecimals > decimals[i]) {
            minScaledValues[i] *= MathUtils.exp10Long(newDecimals - decimals[i]);
            maxScaledValues[i] *= MathUtils.exp10Long(newDecimals - decimals[i]);
            if (decimals[i] == 0) lengths[i]++; // because 0 decimals have no 'decimal point'
            lengths[i] += (newDecimals - decimals[i]);
            decimals[i] = newDecimals;
        }
        // Check length
        final long scaledValue = DBaseUtils.parseValue(value, decimals[i], 0L);
        int length = value.indexOf('.');
        if (length == -1) length = value.length();
        if (decimals[i] > 0) length += 1 + decimals[i];
        if (length > lengths[i]) lengths[i] = length;
        // Check min/max
        if (scaledValue < minScaledValues[i]) minScaledValues[i] = scaledValue;
        if (scaledValue > maxScaledValues[i]) maxScaledValues[i] = scaledValue;
    }


    public static DBaseColumn createColumn(DBaseColumnType type, DBaseColumn inColumn,
                                           String name, boolean compressed, UniqueList<String> uniqueList,
                                           int length, int decimals, long minScaledValue, long maxScaledValue) {
        switch (type) {
            case DOUBLE:
                return new DBaseColumn(null, name, type, 0, 8, 0, null, null);
            case LOGICAL:
                return new DBaseColumn(null, name, type, 0, 1, 0, null, null);
            case DATE:
            case TIME_STAMP:
                return new DBaseColumn(null, name, type, 0, 8, 0, null, null);
            case CHARACTER:
                if (length == 0) {
                    return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, 1, 0, null, null);
                }
                if (compressed && uniqueList != null && !uniqueList.isEmpty()) {
                    final String[] dictionary = uniqueList.toArray(new String[uniqueList.size()]);
                    NumberType bestIntType = dictionary.length == 0 ? NumberType.UINT8 :
                            NumberType.getBestSuitableIntType(NumberType.UNSIGNED_INTEGER_TYPES, 0L, dictionary.length - 1);
                    return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, bestIntType.getSize(), 0, bestIntType, dictionary);
                }
                return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, length, 0, null, null);
            case NUMERIC:
                if (maxScaledValue == Long.MAX_VALUE) { // specifies that original value does not fit long
                    if (inColumn == null)
                        return new DBaseColumn(null, name, DBaseColumnType.DOUBLE, 0, 8, 0, null, null);
                    return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, inColumn.getLength(), inColumn.getDecimals(), null, null);
                }
                if (!compressed)
                    return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, length, decimals, null, null);
                NumberType bestIntType = NumberType.getBestSuitableIntType(NumberType.SIGNED_INTEGER_TYPES, minScaledValue, maxScaledValue, false);
                return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, bestIntType.getSize(), decimals, bestIntType, null);
        }
        throw new RuntimeException();
    }

    /**
     * Copies the current row of the DBF file {@code in} to {@code out}.
     */
    private static void copyRow(final DBaseFileReader in, final DBaseColumn[] inColumns,
                                final DBaseFileWriter out, final DBaseColumn[] outColumns, final byte[] buffer) throws IOException {
        for (int column = 0; column < inColumns.length; column++) {
            // Determine types
            final DBaseColumn inColumn = inColumns[column];
            final DBaseColumn outColumn = outColumns[column];

            // Binary copy
            if (inColumn.isBinaryTransferable(outColumn)) {
                in.readBytes(inColumns[column], buffer, 0);
                out.setBytes(outColumns[column], buffer, 0);
                continue;
            }

            // String based copy
            if (inColumn.getType() == DBaseColumnType.CHARACTER) {
                out.setString(outColumn, in.getString(inColumn));
                continue;
            }
            // Number based copy

            if (inColumn.getType() == DBaseColumnType.NUMERIC) {
                if (inColumn.getIntType() == null && inColumn.getLength() >= 18) {
                    if (outColumn.getLength() < 18) {
                        // dbase int -> java long
                        final String value = in.getString(inColumn);
                        final long int64Value = parseValue(value, outColumn.getDecimals(), Long.MIN_VALUE);
                        assert int64Value != Long.MAX_VALUE;
                        out.setScaledValue(outColumn, int64Value, Long.MIN_VALUE);
                    } else {

                        // long dbase number -> copied as text
                        String text = in.getString(inColumn);
                        assert text.indexOf('E') == -1;
                        assert text.indexOf('e') == -1;
                        if (text.isEmpty()) {
                            out.setString(outColumn, TextUtils.string(' ', outColumn.getLength()));
                        } else {
                            int dotPos = text.indexOf('.');
                            String left = dotPos == -1 ? text : text.substring(0, dotPos);
                            final String targetTxt;
                            if (outColumn.getDecimals() == 0) {
                                targetTxt = left;
                            } else {
                                final String right = dotPos == -1 ? "" : text.substring(dotPos + 1, Math.min(text.length(), dotPos + 1 + outColumn.getDecimals()));
                                final String padRight = TextUtils.padRight(right, outColumn.getDecimals(), '0');
                                targetTxt = left + '.' + padRight;
                            }
                            assert targetTxt.length() < outColumn.getLength();
                            out.setString(outColumn, TextUtils.padLeft(targetTxt, outColumn.getLength(), ' '));
                        }
                    }
                } else {
                    // dbase int -> jave long
                    // dbase real -> java long
                    final long scaledValue = in.getScaledValue(inColumn, Long.MIN_VALUE);
                    final int inDecimals = inColumn.getDecimals();
                    final int outDecimals = outColumn.getDecimals();
                    long outScaledValue = scaledValue;
                    if (scaledValue != Long.MIN_VALUE) {
                        if (outDecimals > inDecimals) {
                            outScaledValue = scaledValue * MathUtils.exp10Long(outDecimals - inDecimals); // Multiply = no roundoff error
                        } else if (outDecimals < inDecimals) {
                            outScaledValue = scaledValue / MathUtils.exp10Long(inDecimals - outDecimals); // Divide = roundoff error
                        }
                    }
                    out.setScaledValue(outColumn, outScaledValue, Long.MIN_VALUE);
                }
                continue;
            }

            // Other types are not supported
            throw new RuntimeException();
        }
    }

    public static void copyResultSetToDbf(ResultSet resultSet, String sql, OutputStream outputStream,
                                          String virtualOutputFileName, Charset charset, TimeZone timeZone) throws IOException, SQLException {


        final MemoryResultSet memoryResultSet = new MemoryResultSet(resultSet, sql);
        boolean compressed = virtualOutputFileName != null && "dbz".equalsIgnoreCase(FileUtils.getFileExt(virtualOutputFileName));
        DBaseColumn[] outColumns = createColumns(memoryResultSet, compressed);

        try (DBaseFileWriter out = new DBaseFileWriter(outputStream, virtualOutputFileName, charset, timeZone)) {
            out.setVersion(DBaseVersion.VII);
            out.setRows(memoryResultSet.size());
            outColumns = out.addColumnsBasedOn(outColumns);
            out.writeHeader();
            memoryResultSet.beforeFirst();
            while (memoryResultSet.next()) {
                copyResultSetRow(memoryResultSet, out, outColumns);
                out.writeRow();
            }
            out.writeEndOfFileMark();
        }
    }

    /**
     * Creates columns based on analysis of specified  resultSet
     *
     * @param in result set to analyze
     */
    private static DBaseColumn[] createColumns(final MemoryResultSet in, boolean compressed) throws SQLException {
        // Init
        final ResultSetMetaData metaData = in.getMetaData();
        final int columns = metaData.getColumnCount();
        final int[] lengths = new int[columns];
        Arrays.fill(lengths, 1);

        // Loop and analyze values
        final int columnCount = in.getMetaData().getColumnCount();
        final Set<String> columnNames = new HashSet<>(columnCount);
        final DBaseColumn[] res = new DBaseColumn[columnCount];
        for (int i = 0; i < columnCount; i++) {
            final DBaseColumn column = createColumn(in, i + 1, compressed);
            boolean successful = columnNames.add(column.getName());
            if (!successful) {
                throw new IllegalArgumentException("Duplicate column in " + in);
            }
            res[i] = column;
        }

        // Return
        return res;
    }

    private static DBaseColumn createColumn(MemoryResultSet in, int i, boolean compressed) throws SQLException {
        ResultSetMetaData metaData = in.getMetaData();
        String name = metaData.getColumnName(i);

        switch (metaData.getColumnType(i)) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                final String[] strings = trim(in.getUniqueStrings(i));
                if (compressed && strings.length != 0) {
                    NumberType numberType = NumberType.getBestSuitableIntType(NumberType.UNSIGNED_INTEGER_TYPES, 0L, strings.length - 1);
                    return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, numberType.getSize(), 0, numberType, strings);
                }
                return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, Math.max(1, StringArrayUtils.getMaxLength(strings, 0, strings.length)), 0, null, null);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                final long[] range = getLongRange(in, i);
                final long minInt = range[0];
                final long maxInt = range[1];
                if (minInt == Long.MIN_VALUE) {
                    return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, 1, 0, null, null);
                }
                if (!compressed) {
                    int length = Math.max(Long.toString(minInt).length(), Long.toString(maxInt).length());
                    return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, length, 0, null, null);
                }
                final NumberType numberType = NumberType.getBestSuitableIntType(NumberType.SIGNED_INTEGER_TYPES, minInt, maxInt, false);
                return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, numberType.getSize(), 0, numberType, null);
            case Types.BOOLEAN:
            case Types.BIT:
                return new DBaseColumn(null, name, DBaseColumnType.LOGICAL, 0, 1, 0, null, null);
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new DBaseColumn(null, name, DBaseColumnType.DOUBLE, 0, 8, 0, null, null);
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return new DBaseColumn(null, name, DBaseColumnType.TIME_STAMP, 0, 8, 0, null, null);
        }
        throw new UnsupportedOperationException("Unsupported column type " + metaData.getColumnTypeName(i) +
                " (" + metaData.getColumnType(i) + ") for column " + metaData.getColumnName(i) + " in table " + metaData.getTableName(i));
    }

    private static long[] getLongRange(MemoryResultSet in, int i) throws SQLException {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        in.beforeFirst();
        while (in.next()) {
            final long value = in.getLong(i);
            if (in.wasNull()) continue;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return min > max ? new long[]{Long.MIN_VALUE, Long.MIN_VALUE} : new long[]{min, max};
    }

    private static String[] trim(String[] uniqueStrings) {
        Set<String> set = new HashSet<>(uniqueStrings.length);
        for (String uniqueString : uniqueStrings) {
            String trimmed = TextUtils.trimToNull(uniqueString);
            if (trimmed != null) {
                set.add(trimmed);
            }
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * Copies the current row of the {@link ResultSet} {@code in} to {@code out}.
     */
    private static void copyResultSetRow(final ResultSet in, final DBaseFileWriter out, final DBaseColumn[] outColumns) throws IOException, SQLException {
        for (int i = 0; i < outColumns.length; i++) {
            DBaseColumn outColumn = outColumns[i];

            switch (outColumn.getType()) {


                case CHARACTER:
                    out.setString(outColumn, in.getString(i + 1));
                    break;

                case NUMERIC:
                    assert outColumn.getDecimals() == 0;
                    long intValue = in.getLong(i + 1);
                    if (in.wasNull()) {
                        intValue = Long.MIN_VALUE;
                    }
                    out.setScaledValue(outColumn, intValue, Long.MIN_VALUE);
                    break;

                case LOGICAL:
                    boolean b = in.getBoolean(i + 1);
                    Boolean aBoolean = in.wasNull() ? null : b;
                    out.setBoolean(outColumn, aBoolean);
                    break;
                case TIME_STAMP:
                    final Timestamp timestamp = in.getTimestamp(i + 1);
                    long time = timestamp == null ? Long.MIN_VALUE : timestamp.getTime();
                    out.setTimeStamp(outColumn, time, Long.MIN_VALUE);
                    break;
                case DOUBLE:
                    double doubleValue = in.getDouble(i + 1);
                    if (in.wasNull()) {
                        doubleValue = Double.NaN;
                    }
                    out.setDouble(outColumn, doubleValue);
                    break;
                default:
                    throw new RuntimeException();
            }
        }
    }


    public static boolean equals(File a, File b) throws IOException {
        try (InputStream aIn = FileUtils.newBufferedInputStream(a)) {
            try (InputStream bIn = FileUtils.newBufferedInputStream(b)) {
                return equals(aIn, a.getPath(), bIn, b.getPath());
            }
        }
    }

    public static boolean equals(final InputStream aIn, final String aVirtualName, final InputStream bIn, final String bVirtualName) throws IOException {
        // Open
        final DBaseFileReader a = new DBaseFileReader(aIn, aVirtualName, IOUtils.ASCII_CHARSET, TimeZoneUtils.GMT);
        final DBaseFileReader b = new DBaseFileReader(bIn, bVirtualName, IOUtils.ASCII_CHARSET, TimeZoneUtils.GMT);

        // Compare columns
        if (a.getColumns() != b.getColumns()) return false;

        // Compare rows
        if (a.getRows() != b.getRows()) return false;

        // Init scanning
        final int columns = a.getColumns();
        final int rows = a.getRows();
        final DBaseColumn[] aColumns = new DBaseColumn[columns];
        final DBaseColumn[] bColumns = new DBaseColumn[columns];
        for (int column = 0; column < columns; column++) {
            final DBaseColumn aColumn = a.getColumn(column);
            final DBaseColumn bColumn = b.getColumn(column);
            if (aColumn.getType() != bColumn.getType()) return false;
            if (!TextUtils.equals(aColumn.getName(), bColumn.getName())) return false;
            aColumns[column] = aColumn;
            bColumns[column] = bColumn;
        }

        // Compare cells
        for (int row = 0; row < rows; row++) {
            a.next();
            b.next();
            for (int column = 0; column < columns; column++)
                if (!equals(a, aColumns[column], b, bColumns[column])) return false;
        }

        // Return
        return true;
    }

    private static boolean equals(final DBaseFileReader a, final DBaseColumn aColumn, final DBaseFileReader b, final DBaseColumn bColumn) throws IOException {
        switch (aColumn.getType()) {
            case CHARACTER:
                return TextUtils.equals(a.getString(aColumn), b.getString(bColumn));
            case NUMERIC:
            case DOUBLE:
                return MathUtils.equals(a.getDouble(aColumn), b.getDouble(bColumn), Double.NaN);
            case LOGICAL:
                return ObjectUtils.equals(a.getBoolean(aColumn), b.getBoolean(bColumn));
            case DATE:
            case TIME_STAMP:
                return a.getTimeStamp(aColumn, Long.MIN_VALUE) == b.getTimeStamp(bColumn, Long.MIN_VALUE);
        }
        throw new RuntimeException();
    }

    public static long parseValue(final String text, final int decimals, final long defaultValue) {
        if (text == null)
            return defaultValue;
        final int n = text.length();
        if (n == 0)
            return defaultValue;
        int i;

        // Skip leading space and end of string
        for (i = 0; i < n; i++) {
            final char ch = text.charAt(i);
            if (ch != ' ' && ch != '\u0000') break;
        }
        if (i == n) return 0L;

        // Read sign
        final char firstChar = text.charAt(i);
        final boolean negative = firstChar == '-';
        if (negative || firstChar == '+') i++;
        if (i == n) return defaultValue;

        // Read digits and decimal point
        long result = 0;
        boolean decimalCh = false;
        int foundDecimals = 0;
        for (; i < n; i++) {
            final char ch = text.charAt(i);
            final long digit = ch - '0';
            if (digit >= 0 && digit <= 9) {
                // Process decimals
                if (decimalCh) foundDecimals++;

                // Add to result
                long oldValue = result;
                result = (result * 10);
                if (oldValue > result) return Long.MAX_VALUE;
                oldValue = result;
                result = result + digit;
                if (oldValue > result) return Long.MAX_VALUE;

                // Stop at requested number of decimals
                if (decimalCh && foundDecimals == decimals) break;
            } else if (ch == '.') {
                // Stop second decimal point
                if (decimalCh) return defaultValue;
                decimalCh = true;

                // Handle no decimals
                if (decimals == 0) break;
            } else if (ch == ' ' || ch == '\u0000') {
                // End of string
                break;
            } else if (ch == 'E' || ch == 'e') {
                // Scientific format --> out of range
                return Long.MAX_VALUE;
            } else {
                // Invalid character!
                return 0L;
            }
        }

        // Add trailing zeros
        for (; foundDecimals < decimals; foundDecimals++)
            result = result * 10;

        // Return
        return negative ? -result : result;
    }


    public static void compress(File dbf, File dbz) throws IOException {
        try {
            DBaseColumn[] columns;
            try (InputStream inputStream = FileUtils.newInputStream(dbf)) {
                columns = createColumns(inputStream, dbf.getPath(), true, null, null);
            }
            Transaction transaction = new Transaction();
            try (InputStream inputStream = FileUtils.newInputStream(dbf)) {
                try (OutputStream tempDbzOutputStream = FileUtils.newOutputStream(dbz, transaction)) {
                    copy(inputStream, dbf.getPath(), tempDbzOutputStream, dbz.getPath(), columns, null);
                    transaction.commit();
                }
            }
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            gzFile(dbf, dbz);
        }
    }

    private static void gzFile(File in, File out) throws IOException {
        Transaction transaction = new Transaction();
        try (InputStream inputStream = FileUtils.newInputStream(in)) {
            try (GZIPOutputStream outputStream = new GZIPOutputStream(FileUtils.newBufferedOutputStream(out, transaction))) {
                IOUtils.copy(inputStream, outputStream, new byte[1024]);
                transaction.commit();
            }
        }
    }

    public static void convertCsvToDBase(File csvFile, Charset csvCharset, File dbfFile, Charset dbfCharset) throws IOException {
        Transaction transaction = new Transaction();
        try (OutputStream outputStream = FileUtils.newOutputStream(dbfFile, transaction)) {
            convertCsvToDBase(csvFile, csvCharset, new UncloseableOutputStream(outputStream), dbfFile.getPath(), dbfCharset);
            transaction.commit();
        }
    }

    public static void convertCsvToDBase(File csvFile, Charset csvCharset, OutputStream outputStream, String virtualOutputFileName, Charset outputCharset) throws IOException {
        AtomicInteger rowCount = new AtomicInteger();
        DBaseColumnType[] types;
        try (LineReader in = new LineReader(csvFile, csvCharset)) {
            types = getColumnTypesAndRowCountFromCsv(in, rowCount);
        }
        DBaseColumn[] columns;
        try (LineReader in = new LineReader(csvFile, csvCharset)) {
            boolean compressed = "dbz".equalsIgnoreCase(FileUtils.getFileExt(virtualOutputFileName));
            columns = createColumnsFromCsv(in, types, compressed);
        }
        try (final DBaseFileWriter writer = new DBaseFileWriter(new UncloseableOutputStream(outputStream), virtualOutputFileName, outputCharset, TimeZoneUtils.GMT)) {
            writer.setRows(rowCount.intValue());
            // Only dBase VII has DOUBLE columns (scientific notation or too long for a long)
            if (Arrays.stream(columns).anyMatch(c -> c.getType() == DBaseColumnType.DOUBLE)) writer.setVersion(DBaseVersion.VII);
            columns = writer.addColumnsBasedOn(columns);
            writer.writeHeader();
            try (LineReader in = new LineReader(csvFile, csvCharset)) {
                copyCsvToDBase(in, columns, writer);
            }
        }
    }

    public static void convertCsvToDBase(byte[] csvFileBytes, String virtualCsvFileName, Charset csvCharSet, OutputStream outputStream, String virtualOutputFileName, Charset outputCharset) throws IOException {
        AtomicInteger rowCount = new AtomicInteger();
        DBaseColumnType[] types;
        try (LineReader in = new LineReader(new ByteArrayInputStream(csvFileBytes), csvCharSet, virtualCsvFileName)) {
            types = getColumnTypesAndRowCountFromCsv(in, rowCount);
        }
        DBaseColumn[] columns;
        try (LineReader in = new LineReader(new ByteArrayInputStream(csvFileBytes), csvCharSet, virtualCsvFileName)) {
            boolean compressed = "dbz".equalsIgnoreCase(FileUtils.getFileExt(virtualOutputFileName));
            columns = createColumnsFromCsv(in, types, compressed);
        }
        try (final DBaseFileWriter writer = new DBaseFileWriter(outputStream, virtualOutputFileName, outputCharset, TimeZoneUtils.GMT)) {
            writer.setRows(rowCount.intValue());
            // Only dBase VII has DOUBLE columns (scientific notation or too long for a long)
            if (Arrays.stream(columns).anyMatch(c -> c.getType() == DBaseColumnType.DOUBLE)) writer.setVersion(DBaseVersion.VII);
            columns = writer.addColumnsBasedOn(columns);
            writer.writeHeader();
            try (LineReader in = new LineReader(new ByteArrayInputStream(csvFileBytes), csvCharSet, virtualCsvFileName)) {
                copyCsvToDBase(in, columns, writer);
            }
        }
    }


    private static final String[] LAT_LONG_COLUMN_NAMES = new String[]{"lat", "LAT", "lon", "LON", "long", "LONG", "latitude", "LATITUDE", "longitude", "LONGITUDE"};

    private static DBaseColumnType[] getColumnTypesAndRowCountFromCsv(LineReader reader, AtomicInteger rowCount) throws IOException {
        // header
        reader.setCommentLinePrefix('#');
        String header = reader.readLine();
        char separatorChar = getSeparatorChar(header);
        String[] columnNames = TextUtils.split(header, separatorChar, '"');
        DBaseColumnType[] res = new DBaseColumnType[columnNames.length];
        Arrays.fill(res, DBaseColumnType.NUMERIC);

        int[] numberOfDecimals = new int[columnNames.length]; // -1 no decimal point, -2 inconsistent decimals, -3 scientific notation
        Arrays.fill(numberOfDecimals, Integer.MIN_VALUE);
        boolean[] latLongColumn = new boolean[columnNames.length];
        for (int i = 0; i < numberOfDecimals.length; i++) {
            latLongColumn[i] = StringArrayUtils.contains(LAT_LONG_COLUMN_NAMES, columnNames[i]);
        }

        // column types and row count
        rowCount.set(0);
        String[] values = new String[columnNames.length];
        while (reader.readLine(separatorChar, '"', values) != -1) {
            TextUtils.trimElementsToNull(values);
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                if (value == null) {
                    continue;
                }
                DBaseColumnType type = res[i];

                // NB: Scientific format recognition must be before - out of range check!
                if (type == DBaseColumnType.NUMERIC) {
                    boolean scientific = value.indexOf('E') != -1 || value.indexOf('e') != -1;
                    if (scientific) {
                        type = DBaseColumnType.DOUBLE;
                        numberOfDecimals[i] = -3;
                    } else if (value.length() > 18) {
                        type = DBaseColumnType.CHARACTER;
                    }
                }

                if (type == DBaseColumnType.DOUBLE || type == DBaseColumnType.NUMERIC) {
                    if (value.charAt(0) == '0' && !value.startsWith("0.") && value.length() != 1) {
                        type = DBaseColumnType.CHARACTER;
                    } else if (TextUtils.tryParseDouble(value, Double.NEGATIVE_INFINITY) == Double.NEGATIVE_INFINITY) {
                        // Try to parse as double
                        type = DBaseColumnType.CHARACTER;
                    }
                }

                if (type == DBaseColumnType.NUMERIC && !latLongColumn[i]) {
                    int pos = value.indexOf('.');
                    int newNumberOfDecimals = pos == -1 ? -1 : (value.length() - pos);

                    int oldNumberOfDecimals = numberOfDecimals[i];
                    if (oldNumberOfDecimals == Integer.MIN_VALUE) {
                        numberOfDecimals[i] = newNumberOfDecimals;
                    } else if (oldNumberOfDecimals == -2 || oldNumberOfDecimals == -3) {
                        // -2 is already set as default fallback for character columns at the end
                        // -3 is used for scientific, so do nothing
                    } else if (oldNumberOfDecimals != newNumberOfDecimals) {
                        numberOfDecimals[i] = -2;
                    }
                }

                res[i] = type;
            }
            rowCount.incrementAndGet();
        }

        for (int i = 0; i < res.length; i++) {
            int decimals = numberOfDecimals[i];
            if (decimals == -2 || decimals == 0) { //Default becomes character
                res[i] = DBaseColumnType.CHARACTER;
            }
        }
        return res;
    }


    private static DBaseColumn[] createColumnsFromCsv(final LineReader reader, DBaseColumnType[] columnTypes, boolean compressed) throws IOException {
        int columns = columnTypes.length;
        final UniqueList<String>[] uniqueLists = new UniqueList[columns];
        final int[] decimals = new int[columns];
        final int[] lengths = new int[columns];
        Arrays.fill(lengths, 1);
        final long[] minScaledValues = new long[columns];
        final long[] maxScaledValues = new long[columns];

        // column names
        reader.setCommentLinePrefix('#');
        String header = reader.readLine();
        char separatorChar = getSeparatorChar(header);
        String[] columnNames = TextUtils.split(header, separatorChar, '"');
        TextUtils.trimElementsToNull(columnNames);
        Set<String> set = new HashSet<>();
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            if (columnName == null) {
                throw new IOException("Invalid csv file. Column name for " + (i + 1) + "th column is missing in csv header");
            }
            if (!set.add(columnName)) {
                throw new IOException("Invalid csv file. Duplicate column name " + columnName + " in csv header");
            }
            columnNames[i] = columnName;
        }

        // columns contents
        String[] values = new String[columnNames.length];
        while (reader.readLine(separatorChar, '"', values) != -1) {
            TextUtils.trimElementsToNull(values);
            analyzeRow(columnTypes, uniqueLists, decimals, lengths, minScaledValues, maxScaledValues, values);
        }

        DBaseColumn[] res = new DBaseColumn[columnTypes.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = createColumn(columnTypes[i], null, columnNames[i], compressed, uniqueLists[i], lengths[i], decimals[i], minScaledValues[i], maxScaledValues[i]);
        }

        return res;
    }


    private static void analyzeRow(final DBaseColumnType[] columnTypes, final UniqueList<String>[] uniqueLists, final int[] decimals,
                                   final int[] lengths, final long[] minScaledValues, final long[] maxScaledValues, String[] values) {
        // Loop columns
        for (int i = 0; i < values.length; i++) {
            switch (columnTypes[i]) {
                case DATE:
                case DOUBLE:
                case LOGICAL:
                case TIME_STAMP:
                    continue;
                case CHARACTER:
                    analyzeCharacter(values[i], uniqueLists, lengths, i);
                    continue;
                case NUMERIC:
                    analyzeNumeric(values[i], decimals, lengths, minScaledValues, maxScaledValues, i);
            }
        }
    }

    private static char getSeparatorChar(String header) {
        char separatorChar;
        if (header.indexOf('\t') != -1) separatorChar = '\t';
        else if (header.indexOf(';') != -1) separatorChar = ';';
        else separatorChar = ',';
        return separatorChar;
    }


    private static void copyCsvToDBase(final LineReader reader, DBaseColumn[] columns, final DBaseFileWriter writer) throws IOException {
        reader.setCommentLinePrefix('#');
        // skip header
        String header = reader.readLine();
        char separatorChar = getSeparatorChar(header);
        String[] columnNames = TextUtils.split(header, separatorChar, '"');

        // column contents
        String[] values = new String[columnNames.length];
        while (reader.readLine(separatorChar, '"', values) != -1) {
            TextUtils.trimElementsToNull(values);
            for (int i = 0; i < values.length; i++) {
                String string = values[i];
                DBaseColumn column = columns[i];
                switch (column.getType()) {
                    case CHARACTER:
                        writer.setString(column, string);
                        break;
                    case NUMERIC:
                        long scaledValue = parseValue(string, column.getDecimals(), Long.MIN_VALUE);
                        writer.setScaledValue(column, scaledValue, Long.MIN_VALUE);
                        break;
                    case DOUBLE:
                        writer.setDouble(column, string == null ? Double.NaN : Double.parseDouble(string));
                        break;
                }
            }
            writer.writeRow();
        }
        writer.writeEndOfFileMark();
    }


    public static void convertDBaseToCsv(File dbfFile, File csvFile) throws IOException {
        Transaction transaction = new Transaction();
        try (InputStream inputStream = FileUtils.newBufferedInputStream(dbfFile)) {
            try (final LineWriter writer = new LineWriter(csvFile, Charset.defaultCharset(), transaction)) {
                convertDBaseToCsv(inputStream, dbfFile.getPath(), writer);
                transaction.commit();
            }
        }
    }

    public static void convertDBaseToCsv(InputStream inputStream, String virtualInputFileName, final LineWriter writer) throws IOException {
        try (final DBaseFileReader reader = new DBaseFileReader(inputStream, virtualInputFileName, DEFAULT_CHARSET, TimeZoneUtils.GMT)) {
            final String[] line = new String[reader.getColumns()];
            final DBaseColumn[] columns = new DBaseColumn[reader.getColumns()];
            for (int i = 0; i < line.length; i++) {
                final DBaseColumn column = reader.getColumn(i);
                line[i] = column.getName();
                columns[i] = column;
            }
            writer.writeLine(line, ',', '"');
            while (reader.next()) {
                for (int i = 0; i < line.length; i++) {
                    line[i] = reader.getString(columns[i]);
                }
                writer.writeLine(line, ',', '"');
            }
        }
    }

    public static String[] getColumnNames(final DBaseFileReader reader) {
        final String[] res = new String[reader.getColumns()];
        for (int i = 0; i < res.length; i++) {
            res[i] = reader.getColumn(i).getName();
        }
        return res;
    }
}
