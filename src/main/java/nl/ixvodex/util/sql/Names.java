/*
 * Maps names to 1-based positions, taken from result set column names or from a caller's array,
 * with the SQL kept only for error messages. A lookup tries identity matches from the last hit
 * onward, then wraps to the start, and only then compares names case-insensitively. Each
 * case-insensitive hit stores the caller's String in the array, so repeating the same instance
 * hits the identity scan. Both the array and lastIndex change during lookups, so an instance is
 * not suited to concurrent use.
 */
package nl.ixvodex.util.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class Names {
    private final String[] names;
    private final String sql;
    /**
     * The 1-based position of the last match; starting at 1 makes the first identity scan begin at
     * slot 0.
     */
    private int lastIndex = 1;

    Names(final ResultSetMetaData metaData, final String sql) throws SQLException {
        names = new String[metaData.getColumnCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = metaData.getColumnName(i + 1);
        this.sql = sql;
    }

    Names(final String[] names, final String sql) {
        // The caller's array is kept, not copied, and find writes matched names into it.
        this.names = names;
        this.sql = sql;
    }

    int find(final String name) throws SQLException {
        final String[] names = this.names;
        if (names.length == 0) {
            // With no names at all, SQL that contains '?' gets a different message from SQL that
            // has no placeholders.
            if (sql.contains("?"))
                throw new SQLException("Invalid sql " + sql);
            throw new SQLException("Can not resolve parameter names from " + sql);
        }
        // fast path: identity comparison, starting at the last match
        for (int i = lastIndex - 1; i < names.length; i++)
            if (names[i] == name) {
                lastIndex = i + 1;
                return i + 1;
            }
        // Covers slots 0 through lastIndex - 1. With names [A, B, C] and lastIndex 3, the first
        // scan checked only C, and this scan checks A, B and C.
        for (int i = 0, n = lastIndex; i < n; i++)
            if (names[i] == name) {
                lastIndex = i + 1;
                return i + 1;
            }

        // slow path: remember the matched instance so the next lookup hits the fast path
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(name)) {
                // Storing the caller's instance means the next call with the same String object
                // matches by identity.
                names[i] = name;
                lastIndex = i + 1;
                return i + 1;
            }
        throw new SQLException("Can not find " + name + " in " + sql);
    }
}
