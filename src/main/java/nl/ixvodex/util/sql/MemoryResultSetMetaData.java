/*
 * Copies every column attribute of a result set's metadata into parallel arrays when constructed,
 * and answers later queries from those copies. No reference to the source is kept, so reads never
 * call back into the driver. Each accessor validates a 1-based column number and reads array slot
 * column - 1. Wrapper probing is not supported and throws.
 */
package nl.ixvodex.util.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Effectively immutable after construction: all arrays are private and final, filled only in the
 * constructor, and no array is returned; accessors hand out primitives or Strings.
 */
public final class MemoryResultSetMetaData implements ResultSetMetaData {
    /**
     * The length of every array below; fixed once the constructor has read it.
     */
    private final int columnCount;
    /**
     * Holds the int codes from isNullable (columnNoNulls, columnNullable or
     * columnNullableUnknown), not booleans.
     */
    private final int[] nullables;
    private final boolean[] autoIncrements;
    private final boolean[] caseSensitives;
    private final boolean[] searchables;
    private final boolean[] currencies;
    private final boolean[] signeds;
    private final int[] columnDisplaySizes;
    private final String[] columnLabels;
    private final String[] columnNames;
    private final String[] schemaNames;
    private final int[] precisions;
    private final int[] scales;
    private final String[] tableNames;
    private final String[] catalogNames;
    /**
     * Holds the java.sql.Types codes as reported by the source.
     */
    private final int[] columnTypes;
    private final String[] columnTypeNames;
    private final boolean[] readOnlys;
    private final boolean[] writables;
    private final boolean[] definitelyWritables;
    private final String[] columnClassNames;

    /**
     * Eagerly makes 20 metadata calls per column plus one getColumnCount, so a 5-column result
     * costs 101 calls up front. Any SQLException from the source aborts construction and no object
     * is produced. With zero columns every array is empty, and every indexed accessor then throws.
     */
    public MemoryResultSetMetaData(final ResultSetMetaData resultSetMetaData) throws SQLException {
        columnCount = resultSetMetaData.getColumnCount();

        nullables = new int[columnCount];
        autoIncrements = new boolean[columnCount];
        caseSensitives = new boolean[columnCount];
        searchables = new boolean[columnCount];
        currencies = new boolean[columnCount];
        signeds = new boolean[columnCount];
        columnDisplaySizes = new int[columnCount];
        columnLabels = new String[columnCount];
        columnNames = new String[columnCount];
        schemaNames = new String[columnCount];
        precisions = new int[columnCount];
        scales = new int[columnCount];
        tableNames = new String[columnCount];
        catalogNames = new String[columnCount];
        columnTypes = new int[columnCount];
        columnTypeNames = new String[columnCount];
        readOnlys = new boolean[columnCount];
        writables = new boolean[columnCount];
        definitelyWritables = new boolean[columnCount];
        columnClassNames = new String[columnCount];

        // i is the array slot and i + 1 the JDBC column number, so column 1 is stored at slot 0
        // and column n at slot n - 1.
        for (int i = 0, n = columnCount; i < n; i++) {
            nullables[i] = resultSetMetaData.isNullable(i + 1);
            autoIncrements[i] = resultSetMetaData.isAutoIncrement(i + 1);
            caseSensitives[i] = resultSetMetaData.isCaseSensitive(i + 1);
            searchables[i] = resultSetMetaData.isSearchable(i + 1);
            currencies[i] = resultSetMetaData.isCurrency(i + 1);
            signeds[i] = resultSetMetaData.isSigned(i + 1);
            columnDisplaySizes[i] = resultSetMetaData.getColumnDisplaySize(i + 1);
            columnLabels[i] = resultSetMetaData.getColumnLabel(i + 1);
            columnNames[i] = resultSetMetaData.getColumnName(i + 1);
            schemaNames[i] = resultSetMetaData.getSchemaName(i + 1);
            precisions[i] = resultSetMetaData.getPrecision(i + 1);
            scales[i] = resultSetMetaData.getScale(i + 1);
            tableNames[i] = resultSetMetaData.getTableName(i + 1);
            catalogNames[i] = resultSetMetaData.getCatalogName(i + 1);
            columnTypes[i] = resultSetMetaData.getColumnType(i + 1);
            columnTypeNames[i] = resultSetMetaData.getColumnTypeName(i + 1);
            readOnlys[i] = resultSetMetaData.isReadOnly(i + 1);
            writables[i] = resultSetMetaData.isWritable(i + 1);
            definitelyWritables[i] = resultSetMetaData.isDefinitelyWritable(i + 1);
            columnClassNames[i] = resultSetMetaData.getColumnClassName(i + 1);
        }
    }

    /**
     * Accepts 1 through columnCount. With 3 columns, 0 and 4 throw, and 3 reads slot 2. The
     * exception is the unchecked IllegalArgumentException even though accessors declare
     * SQLException, so a catch of SQLException does not catch a bad index.
     */
    private void checkColumnIndex(final int columnIndex) {
        if (columnIndex <= 0 || columnIndex > columnCount) {
            throw new IllegalArgumentException("columnIndex <= 0 || columnIndex > " + columnCount + ", was " + columnIndex);
        }
    }

    /**
     * Throws instead of returning a result, so callers cannot use isWrapperFor to probe this
     * object.
     */
    public <T> T unwrap(final Class<T> iface) {
        throw new UnsupportedOperationException();
    }

    public boolean isWrapperFor(final Class<?> iface) {
        throw new UnsupportedOperationException();
    }

    /**
     * No index check or source call is needed; this is the count read in the constructor.
     */
    public int getColumnCount() {
        return columnCount;
    }

    public boolean isAutoIncrement(final int column) throws SQLException {
        checkColumnIndex(column);
        // Every indexed accessor follows this pattern: validate, then shift the 1-based column to
        // a 0-based slot.
        return autoIncrements[column - 1];
    }

    public boolean isCaseSensitive(final int column) throws SQLException {
        checkColumnIndex(column);
        return caseSensitives[column - 1];
    }

    public boolean isSearchable(final int column) throws SQLException {
        checkColumnIndex(column);
        return searchables[column - 1];
    }

    public boolean isCurrency(final int column) throws SQLException {
        checkColumnIndex(column);
        return currencies[column - 1];
    }

    public int isNullable(final int column) throws SQLException {
        checkColumnIndex(column);
        return nullables[column - 1];
    }

    public boolean isSigned(final int column) throws SQLException {
        checkColumnIndex(column);
        return signeds[column - 1];
    }

    public int getColumnDisplaySize(final int column) throws SQLException {
        checkColumnIndex(column);
        return columnDisplaySizes[column - 1];
    }

    public String getColumnLabel(final int column) throws SQLException {
        checkColumnIndex(column);
        return columnLabels[column - 1];
    }

    public String getColumnName(final int column) throws SQLException {
        checkColumnIndex(column);
        return columnNames[column - 1];
    }

    public String getSchemaName(final int column) throws SQLException {
        checkColumnIndex(column);
        return schemaNames[column - 1];
    }

    public int getPrecision(final int column) throws SQLException {
        checkColumnIndex(column);
        return precisions[column - 1];
    }

    public int getScale(final int column) throws SQLException {
        checkColumnIndex(column);
        return scales[column - 1];
    }

    public String getTableName(final int column) throws SQLException {
        checkColumnIndex(column);
        return tableNames[column - 1];
    }

    public String getCatalogName(final int column) throws SQLException {
        checkColumnIndex(column);
        return catalogNames[column - 1];
    }

    public int getColumnType(final int column) throws SQLException {
        checkColumnIndex(column);
        return columnTypes[column - 1];
    }

    public String getColumnTypeName(final int column) throws SQLException {
        checkColumnIndex(column);
        return columnTypeNames[column - 1];
    }

    public boolean isReadOnly(final int column) throws SQLException {
        checkColumnIndex(column);
        return readOnlys[column - 1];
    }

    public boolean isWritable(final int column) throws SQLException {
        checkColumnIndex(column);
        return writables[column - 1];
    }

    public boolean isDefinitelyWritable(final int column) throws SQLException {
        checkColumnIndex(column);
        return definitelyWritables[column - 1];
    }

    public String getColumnClassName(final int column) throws SQLException {
        checkColumnIndex(column);
        return columnClassNames[column - 1];
    }
}
