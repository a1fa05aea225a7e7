package nl.ixvodex.util.sql;

/**
 * Callback that builds one T from the result set's current row; it may throw any exception.
 */
public interface RowParser<T> {
    T parseRow(ExtendedResultSet res) throws Exception;
}
