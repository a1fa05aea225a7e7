/*
 * Static helpers for JDBC: classifying java.sql.Types codes, reading table, view, primary-key and
 * column names from database metadata, checking whether tables and columns exist, building INSERT
 * and UPDATE text, and pulling table and parameter names out of SQL strings. The DataSource
 * overloads get a connection, delegate to the Connection overload and close it again, looping to a
 * new connection each time a SQLRecoverableException is thrown. The other failures propagate. It
 * also parses host and port from JDBC URLs and finds the registered Driver instance for a class,
 * via DriverManager and reflection, caching the reflected handles in two static fields.
 */
package nl.ixvodex.util.sql;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

/**
 * Useful sql utilities
 */
public final class SqlUtils {
    /**
     * Used only for the debug messages written before each retry on a recoverable exception.
     */
    private static final Logger log = Logger.getLogger(SqlUtils.class);

    /**
     * No instances; every member is static.
     */
    private SqlUtils() {
    }

    /**
     * True for the nine integer and decimal codes listed. BIT and BOOLEAN are not counted as
     * numeric.
     */
    public static boolean isNumericColumn(int type) {
        if (type == Types.BIGINT) return true;
        if (type == Types.DECIMAL) return true;
        if (type == Types.DOUBLE) return true;
        if (type == Types.FLOAT) return true;
        if (type == Types.INTEGER) return true;
        if (type == Types.NUMERIC) return true;
        if (type == Types.REAL) return true;
        if (type == Types.SMALLINT) return true;
        if (type == Types.TINYINT) return true;
        return false;
    }

    /**
     * A subset of isNumericColumn: DECIMAL, NUMERIC and the floating-point codes give false here.
     */
    public static boolean isIntegerColumn(int type) {
        if (type == Types.BIGINT) return true;
        if (type == Types.INTEGER) return true;
        if (type == Types.SMALLINT) return true;
        if (type == Types.TINYINT) return true;
        return false;
    }

    /**
     * True for BLOB, BINARY, LONGVARBINARY and VARBINARY, so a binary type counts here whether or
     * not its size is dynamic.
     */
    public static boolean isBinaryColumn(int type) {
        if (type == Types.BLOB) return true;
        if (type == Types.BINARY) return true;
        if (type == Types.LONGVARBINARY) return true;
        if (type == Types.VARBINARY) return true;
        return false;
    }

    /**
     * DATE and TIME also count as timestamp columns here, not only TIMESTAMP.
     */
    public static boolean isTimestampColumn(int type) {
        if (type == Types.TIMESTAMP) return true;
        if (type == Types.TIME) return true;
        if (type == Types.DATE) return true;
        return false;
    }

    /**
     * Only the four non-national codes are accepted; NCHAR, NVARCHAR and NCLOB give false.
     */
    public static boolean isTextColumn(int type) {
        if (type == Types.CHAR) return true;
        if (type == Types.VARCHAR) return true;
        if (type == Types.LONGVARCHAR) return true;
        if (type == Types.CLOB) return true;
        return false;
    }

    /**
     * Every code without its own case, for example NVARCHAR or NCLOB, falls to the default and
     * throws IllegalArgumentException rather than returning false. VARCHAR counts as dynamic while
     * CHAR does not, and the binary types are split the same way.
     */
    public static boolean isColumnSizeDynamic(int columnType) {
        switch (columnType) {
            case Types.ARRAY:
                return true;
            case Types.BIGINT:
                return false;
            case Types.BINARY:
                return false;
            case Types.BIT:
                return false;
            case Types.BLOB:
                return true;
            case Types.BOOLEAN:
                return false;
            case Types.CHAR:
                return false;
            case Types.CLOB:
                return true;
            case Types.DATALINK:
                return true;
            case Types.DATE:
                return false;
            case Types.DECIMAL:
                return false;
            case Types.DISTINCT:
                return false;
            case Types.DOUBLE:
                return false;
            case Types.FLOAT:
                return false;
            case Types.INTEGER:
                return false;
            case Types.STRUCT:
                return false;
            case Types.JAVA_OBJECT:
                return true;
            case Types.LONGVARBINARY:
                return true;
            case Types.LONGVARCHAR:
                return true;
            case Types.NULL:
                return false;
            case Types.NUMERIC:
                return false;
            case Types.OTHER:
                return true;
            case Types.REAL:
                return false;
            case Types.REF:
                return true;
            case Types.SMALLINT:
                return false;
            case Types.TIME:
                return false;
            case Types.TIMESTAMP:
                return false;
            case Types.TINYINT:
                return false;
            case Types.VARBINARY:
                return true;
            case Types.VARCHAR:
                return true;
            default:
                throw new IllegalArgumentException("Unknown column type:" + columnType);
        }
    }

    /**
     * Names come from DatabaseMetaData with no catalog, schema or name filter, so tables of all
     * schemas visible to the connection are included.
     */
    public static String[] getTableNames(Connection connection) throws SQLException {
        return getNames(connection, "TABLE");
    }

    public static String[] getViewNames(Connection connection) throws SQLException {
        return getNames(connection, "VIEW");
    }

    /**
     * Column 3 of a DatabaseMetaData.getTables row is TABLE_NAME. The result set is closed by
     * try-with-resources before the array is built. If nothing matches, an empty array is
     * returned.
     */
    private static String[] getNames(Connection connection, String type) throws SQLException {
        final List<String> res = new ArrayList<String>(10);
        final DatabaseMetaData metaData = connection.getMetaData();
        try (final ResultSet tables = metaData.getTables(null, null, null, new String[]{type})) {
            while (tables.next()) {
                final String tableName = tables.getString(3);
                res.add(tableName);
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Each attempt takes a new connection and closes it. A recoverable exception starts a new
     * attempt. Any other exception is wrapped in a new SQLException, including a non-recoverable
     * SQLException itself.
     */
    public static String[] getTableNames(ExtendedDataSource dataSource) throws SQLException {
        while (true) {
            try (final ExtendedConnection connection = dataSource.getConnection()) {
                return getTableNames(connection);
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Same retry and wrap handling as getTableNames(ExtendedDataSource), but it lists views.
     */
    public static String[] getViewNames(ExtendedDataSource dataSource) throws SQLException {
        while (true) {
            try (final ExtendedConnection connection = dataSource.getConnection()) {
                return getViewNames(connection);
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Names are upper-cased before insertion, so tables whose names differ only in case, or share
     * a name across schemas, collapse into one entry.
     */
    public static Set<String> getUpperCaseTableNames(Connection connection) throws SQLException {
        final String[] tableNames = getTableNames(connection);
        final Set<String> res = new HashSet<String>(tableNames.length);
        for (String tableName : tableNames) res.add(tableName.toUpperCase());
        return res;
    }

    /**
     * Column 4 of a getPrimaryKeys row is COLUMN_NAME. A table without a primary key gives an
     * empty array, which makes getUpdateSql build an empty WHERE clause.
     */
    public static String[] getPrimaryKeys(Connection connection, String tableName) throws SQLException {
        final List<String> res = new ArrayList<String>(10);
        final DatabaseMetaData metaData = connection.getMetaData();
        try (final ResultSet rs = metaData.getPrimaryKeys(null, null, tableName)) {
            while (rs.next()) {
                final String columnName = rs.getString(4);
                res.add(columnName);
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Works on the trimmed text and returns null when the statement kind or its layout isn't
     * recognised. Trace: "INSERT INTO T (A) VALUES (?)" has INTO at 7, so startPos is 12 and the
     * bracket is at 14. " VALUES" comes after the bracket, so "T" is returned.
     */
    public static String getSqlStatementTableName(String sql) {
        sql = sql.trim();
        if (TextUtils.startsWithIgnoreCase(sql, "INSERT ")) {
            final int intoPos = TextUtils.indexOfIgnoreCase(sql, "INTO ", "INSERT ".length());
            if (intoPos == -1) return null;
            final int startPos = intoPos + "INTO ".length();
            final int posBracketOpen = sql.indexOf('(', startPos);
            if (posBracketOpen == -1) return null;
            final int valuesPos = TextUtils.indexOfIgnoreCase(sql, " VALUES", startPos);
            // A VALUES keyword before the first bracket means there is no column list (INSERT INTO
            // T VALUES (...)); that form gives null.
            if (valuesPos != -1 && valuesPos < posBracketOpen) return null;
            return sql.substring(startPos, posBracketOpen).trim();
        } else if (TextUtils.startsWithIgnoreCase(sql, "UPDATE ")) {
            final int startPos = "UPDATE ".length();
            // "UPDATE T SET X=1" gives the trimmed text between "UPDATE " and " SET", which is
            // "T".
            final int setPos = TextUtils.indexOfIgnoreCase(sql, " SET", startPos);
            if (setPos == -1) return null;
            return sql.substring(startPos, setPos).trim();
        } else if (TextUtils.startsWithIgnoreCase(sql, "SELECT ")) {
            final int fromPos = TextUtils.indexOfIgnoreCase(sql, " FROM ", "SELECT ".length());
            if (fromPos == -1) return null;
            final int startPos = fromPos + " FROM ".length();
            final int wherePos = TextUtils.indexOfIgnoreCase(sql, " WHERE ", startPos);
            // Without a WHERE, everything after FROM is returned. A trailing ORDER BY or a join
            // would therefore be part of the result.
            if (wherePos == -1) return sql.substring(startPos).trim();
            return sql.substring(startPos, wherePos).trim();
        } else {
            return null;
        }
    }

    /**
     * Metadata indexes are 1-based. The match ignores case and compares column names, not labels.
     */
    public static boolean columnExists(ResultSetMetaData metaData, String columnName) throws SQLException {
        final int n = metaData.getColumnCount();
        for (int i = 1; i <= n; i++) {
            final String name = metaData.getColumnName(i);
            if (name.equalsIgnoreCase(columnName)) return true;
        }
        return false;
    }

    /**
     * Retries on a new connection while SQLRecoverableException is thrown; other SQLExceptions
     * propagate.
     */
    public static boolean columnExists(DataSource dataSource, String tableName, String columnName) throws SQLException {
        while (true) {
            try (Connection connection = dataSource.getConnection()) {
                return columnExists(connection, tableName, columnName);
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    public static boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            return columnExists(statement, tableName, columnName);
        }
    }

    /**
     * The always-false condition yields no rows, but the result metadata still describes every
     * column. The table name is inserted into the SQL text as given.
     */
    public static boolean columnExists(Statement statement, String tableName, String columnName) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 2")) {
            return columnExists(resultSet.getMetaData(), columnName);
        }
    }

    /**
     * Retries on a new connection while SQLRecoverableException is thrown.
     */
    public static boolean tableOrViewExists(DataSource dataSource, String tableName) throws SQLException {
        while (true) {
            try (Connection connection = dataSource.getConnection()) {
                return tableOrViewExists(connection, tableName);
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    public static boolean tableOrViewExists(Connection connection, String tableName) throws SQLException {
        return tableOrViewExists(connection.getMetaData(), tableName);
    }

    /**
     * Scans every table and view name reported by the metadata and compares each against tableName
     * ignoring case. A schema-qualified name such as "S.T" will not match, because only the bare
     * TABLE_NAME column is compared.
     */
    public static boolean tableOrViewExists(DatabaseMetaData metaData, String tableName) throws SQLException {
        try (ResultSet tables = metaData.getTables(null, null, null, new String[]{"TABLE", "VIEW"})) {
            while (tables.next()) {
                final String tableOrView = tables.getString(3);
                if (tableName.equalsIgnoreCase(tableOrView)) return true;
            }
            return false;
        }
    }

    /**
     * Everything is parsed from the lower-cased string, so the host name comes back lower-case.
     * Any parse failure, such as a non-numeric port or a missing "data source=" part, is wrapped
     * in a SQLException carrying the original string.
     */
    public static InetSocketAddress getSocketAddress(String jdbcConnectionString) throws SQLException {
        try {
            String lower = jdbcConnectionString.toLowerCase();
            if (lower.startsWith("jdbc:izmado")) {
                // Example: "...;data source=db1,1500;" gives host "db1" and port 1500. When
                // portText is null, the whole text is the host and the port defaults to 1433.
                String hostPlusPort = TextUtils.getTextBetween(lower, "data source=", ";");
                String portText = TextUtils.rightFrom(hostPlusPort, ',');
                String hostName = portText == null ? hostPlusPort : TextUtils.leftFrom(hostPlusPort, ',');
                int port = portText == null ? 1433 : Integer.parseInt(portText);
                return new InetSocketAddress(hostName, port);

            } else if (lower.startsWith("jdbc:oracle")) {
                // Example: "jdbc:oracle:thin:@h:1600:x" gives host "h" from between the @ and the
                // next colon, and port 1600 from between that colon and the following one. Without
                // a colon after the @, the port is 1521.
                int atPos = lower.indexOf('@');
                int firstColinPos = lower.indexOf(':', atPos + 1);
                int secondColinPos = lower.indexOf(':', firstColinPos + 1);
                String hostName = firstColinPos == -1 ? lower.substring(atPos + 1) : lower.substring(atPos + 1, firstColinPos);
                int port = firstColinPos == -1 ? 1521 : secondColinPos == -1
                        ? Integer.parseInt(lower.substring(firstColinPos + 1))
                        : Integer.parseInt(lower.substring(firstColinPos + 1, secondColinPos));
                return new InetSocketAddress(hostName, port);

            } else {
                URI uri = new URI(lower.substring("jdbc:".length()));
                int port = uri.getPort() == -1 ? 3306 : uri.getPort();
                return new InetSocketAddress(uri.getHost(), port);
            }
        } catch (Exception e) {
            throw new SQLException("Failed to parse socket address from " + jdbcConnectionString, e);
        }
    }

    /**
     * Uses column labels, so aliases from "AS" are returned instead of underlying names. Array
     * index i maps to metadata column i + 1.
     */
    public static String[] getColumnNames(ResultSetMetaData metaData) throws SQLException {
        final String[] res = new String[metaData.getColumnCount()];
        for (int i = 0; i < res.length; i++) res[i] = metaData.getColumnLabel(i + 1);
        return res;
    }

    /**
     * Returns the column names bound to "?" placeholders, in placeholder order. An INSERT whose
     * layout can't be matched gives an empty array rather than an exception.
     */
    public static String[] getParameterNames(String sql) throws SQLException {
        final List<String> res = new ArrayList<String>();
        if (TextUtils.startsWithIgnoreCase(sql, "INSERT INTO")) {
            // INSERT INTO (EVENT_CODE, EVENT_DATETIME, SCADA_TAG, VALUE)VALUES(?, ?, ?, ?)
            int posValues = sql.lastIndexOf("VALUES");
            // Only an all-upper or all-lower VALUES keyword is found, and lastIndexOf takes the
            // last occurrence.
            if (posValues == -1) posValues = sql.lastIndexOf("values");
            if (posValues == -1) return StringArrayUtils.EMPTY_ARRAY;
            final String sql1 = sql.substring("INSERT INTO".length(), posValues);
            final String sql2 = sql.substring(posValues);
            int posBracketOpen = sql1.indexOf('(');
            if (posBracketOpen == -1) return StringArrayUtils.EMPTY_ARRAY;
            final String fieldsSql = TextUtils.getTextBetweenChars(sql1, '(', ')');
            final String valuesSql = TextUtils.getTextBetweenChars(sql2, '(', ')');
            final String[] fields = TextUtils.split(fieldsSql, ',');
            final String[] values = TextUtils.split(valuesSql, ',');
            // Column and value lists are paired by position, so a count mismatch makes the pairing
            // meaningless and nothing is returned. Example: "(A, B) VALUES (?, 5)" yields only
            // "A".
            if (fields.length != values.length) return StringArrayUtils.EMPTY_ARRAY;
            for (int i = 0; i < values.length; i++)
                if (values[i].trim().equals("?")) res.add(fields[i].trim());

        } else {
            // DELETE FROM VEGEDATA WHERE KM = ? AND SPEC = ?
            // UPDATE MEETPUNTEN_VEGEDATA SET EVENT_DATETIME=? WHERE EVENT_CODE=?
            String[] strings = TextUtils.splitToWords(sql, " \t=<>,)(]+");
            // Reading strings[0] assumes the split yields at least one word.
            String lastString = strings[0];
            for (int i = 1; i < strings.length; i++) {
                final String string = strings[i];
                if (TextUtils.equals(string, "?")) res.add(lastString);
                lastString = string;
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Example: table "T" with columns {"A", "B"} gives "INSERT INTO T (A, B) VALUES (?, ?)".
     * Placeholders match the columns one-to-one and in order.
     */
    public static String getInsertSql(String tableName, String[] columnNames) {
        final String[] questionMarks = new String[columnNames.length];
        Arrays.fill(questionMarks, "?");
        return "INSERT INTO " + tableName + " (" + TextUtils.join(columnNames, ", ") +
                ") VALUES (" + TextUtils.join(questionMarks, ", ") + ')';
    }

    /**
     * SET lists every non-key column in table order, and WHERE lists each primary key joined with
     * AND. Example: columns A, B, C with key A give "UPDATE T SET B=?, C=? WHERE A=?", so
     * parameters are bound SET columns first, then keys.
     */
    public static String getUpdateSql(Connection connection, String tableName) throws SQLException {
        final String[] primaryKeys = getPrimaryKeys(connection, tableName);
        final String[] columnNames = getColumnNames(connection, tableName);
        // UPDATE MEETPUNTEN_VEGEDATA SET EVENT_DATETIME=? WHERE EVENT_CODE=?
        final String[] setAssigns = new String[columnNames.length - primaryKeys.length];
        int j = 0;
        for (int i = 0; i < columnNames.length; i++) {
            final String columnName = columnNames[i];
            if (!StringArrayUtils.contains(primaryKeys, columnName))
                setAssigns[j++] = columnName + "=?";
        }
        final String[] whereAssigns = new String[primaryKeys.length];
        j = 0;
        for (String primaryKey : primaryKeys) whereAssigns[j++] = primaryKey + "=?";

        return "UPDATE " + tableName + " SET " + TextUtils.join(setAssigns, ", ") +
                " WHERE " + TextUtils.join(whereAssigns, " AND ");
    }

    /**
     * Only the result metadata is used. setMaxRows(1) keeps the query from fetching more than one
     * row.
     */
    private static String[] getColumnNames(Connection connection, String tableName) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setMaxRows(1);
            try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName)) {
                return SqlUtils.getColumnNames(resultSet.getMetaData());
            }
        }
    }

    /**
     * Test if a connection is OK by running a simple query.
     * @throws SQLException if the test query fails
     */
    public static void testConnection(Connection connection) throws SQLException {
        // The query is picked from the connection's class simple name. "SELECT 1" is the fallback
        // for any other driver.
        final String className = connection.getClass().getSimpleName();
        final String sql;
        if (className.contains("Oracle")) sql = "SELECT 1 FROM DUAL";
        else if (className.contains("Firebird") || className.contains("FBConnection"))
            sql = "SELECT FIRST 1 * FROM RDB$RELATIONS";
        else sql = "SELECT 1";
        try (Statement statement = connection.createStatement()) {
            // The result set is closed explicitly before the statement's try-with-resources closes
            // the statement.
            ResultSet resultSet = statement.executeQuery(sql);
            resultSet.close();
        }
    }

    public static ExtendedConnection getTestedConnection(ExtendedDataSource dataSource) throws SQLException {
        // The connection is only returned once the test query succeeds. On a recoverable failure
        // the connection just obtained is closed before the next attempt.
        while (true) {
            try {
                final ExtendedConnection res = dataSource.getConnection();
                try {
                    testConnection(res);
                    return res;
                } catch (SQLException e) {
                    res.close();
                    throw e;
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    /**
     * Retries on a new connection while SQLRecoverableException is thrown; the connection is
     * closed after each attempt.
     */
    public static Object executeFunction(ExtendedDataSource dataSource, String sql) throws SQLException {
        while (true) {
            try (Connection connection = dataSource.getConnection()) {
                return executeFunction(connection, sql);
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    public static Object executeFunction(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                // Returns column 1 of the first row only. An empty result and a SQL NULL value
                // both give null, so callers can't tell them apart.
                boolean successful = resultSet.next();
                return successful ? resultSet.getObject(1) : null;
            }
        }
    }

    /**
     * Collects column 1 of every row. A failure reading one row's value is passed to
     * resultSet.error and that row is skipped. The list is created on the first row, so a query
     * with no rows returns the shared empty array.
     */
    public static String[] getStringColumn(ExtendedPreparedStatement statement) throws SQLException {
        try (ExtendedResultSet resultSet = statement.executeQuery()) {
            List<String> res = null;
            while (resultSet.next()) {
                if (res == null) res = new ArrayList<String>();
                try {
                    res.add(resultSet.getString(1));
                } catch (Exception exception) {
                    resultSet.error(exception);
                }
            }
            if (res == null) return StringArrayUtils.EMPTY_ARRAY;
            return res.toArray(new String[res.size()]);
        }
    }

    /**
     * The driver class must implement java.sql.Driver. The instance returned is the one already
     * registered with DriverManager, found by getDriver, not a newly constructed one. Every
     * failure surfaces as a RuntimeException.
     */
    public static Driver loadDriver(ClassLoader classLoader, String className) {
        // Clear property jdbc.drivers before loading the driver
        System.getProperties().remove("jdbc.drivers");
        try {
            Class<?> driverClass = ClassUtils.loadClass(classLoader, className);
            if (!Driver.class.isAssignableFrom(driverClass))
                throw new RuntimeException(className + " is not a jdbc driver");
            final Driver res = getDriver(driverClass);
            if (res == null) {
                // A special message is given for this class name when no registered instance is
                // found.
                if (TextUtils.equals(className, "oracle.jdbc.driver.OracleDriver"))
                    throw new RuntimeException("Specify oracle.jdbc.OracleDriver instead of " +
                            "oracle.jdbc.driver.OracleDriver since Oracle 9");
                throw new RuntimeException("Registration of jdbc driver failed " + className);
            } else return res;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazily set to DriverManager's private driver list the first time getDriver gets past
     * getDrivers, then reused on every later call.
     */
    private static CopyOnWriteArrayList registeredDrivers = null;
    /**
     * Reflected "driver" field of the list's element class, taken from the first element seen and
     * reused for all later elements and calls.
     */
    private static Field driverField = null;

    /**
     * Matches on exact class equality, so a registered subclass of driverClass is not returned.
     * Returns null when no match is found or when either reflected field is absent.
     */
    @SuppressWarnings({"unchecked", "AccessStaticViaInstance"})
    private static Driver getDriver(Class driverClass) {
        // Try with getDrivers
        for (Enumeration<Driver> drivers = DriverManager.getDrivers(); drivers.hasMoreElements(); ) {
            final Driver driver = drivers.nextElement();
            if (driver.getClass() == driverClass) return driver;
        }

        // locate private field DriverManager.registeredDrivers via reflection if available
        // and try on those
        if (registeredDrivers == null) {
            try {
                // CopyOnWriteArrayList<DriverInfo> registeredDrivers
                final Field registeredDriversField = DriverManager.class.getDeclaredField("registeredDrivers");
                registeredDriversField.setAccessible(true);
                // The field is static, so it is read with a null target.
                registeredDrivers = (CopyOnWriteArrayList) registeredDriversField.get(null);
            } catch (NoSuchFieldException e) {
                return null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Check registered drivers
        for (Object driverInfo : registeredDrivers) {
            if (driverField == null) {
                try {
                    // Driver driver in DriverInfo
                    driverField = driverInfo.getClass().getDeclaredField("driver");
                } catch (NoSuchFieldException e) {
                    return null;
                }
                driverField.setAccessible(true);
            }
            try {
                // Each list element holds its Driver in the reflected field. Elements of other
                // classes are skipped with continue until one of driverClass matches.
                final Driver driver = (Driver) driverField.get(driverInfo);
                if (driver.getClass() != driverClass) continue;
                return driver;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
