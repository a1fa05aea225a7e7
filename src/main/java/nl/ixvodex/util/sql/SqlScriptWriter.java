/*
 * Writes CREATE TABLE statements, one per table, in the layout SqlScript parses: each statement
 * spans several lines and ends with a blank line. Column lists come from JDBC result-set metadata,
 * either for every table of a connection or for one given ResultSetMetaData. Output is not flushed
 * automatically, so callers must flush or close the writer.
 */
package nl.ixvodex.util.sql;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public final class SqlScriptWriter extends PrintWriter {
    private final File file;

    public SqlScriptWriter(Writer writer) {
        super(writer);
        file = null;
    }

    public SqlScriptWriter(File file) throws IOException {
        super(new BufferedWriter(new FileWriter(file)));
        this.file = file;
    }

    public void writeCreateTables(Connection connection) throws SQLException {
        String[] tableNames = SqlUtils.getTableNames(connection);
        ResultSetMetaData metaData;
        for (int i = 0; i < tableNames.length; i++) {
            String tableName = tableNames[i];
            // Names containing a space are wrapped in square brackets so the SELECT parses; the
            // bracketed form is also what appears in the output.
            if (tableName.indexOf(' ') != -1)
                tableName = '[' + tableName + ']';

            try (Statement statement = connection.createStatement()) {
                statement.setMaxRows(1);
                // This query, limited to one row, only serves to obtain column metadata; no rows
                // are read.
                try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName)) {
                    metaData = resultSet.getMetaData();
                    writeCreateTable(metaData, tableName);
                }
            }
        }
    }

    public void writeCreateTable(ResultSetMetaData metaData, String tablename) throws SQLException {
        println("CREATE TABLE " + tablename + '(');
        int n = metaData.getColumnCount();
        for (int i = 1; i <= n; i++) {
            print("    " + metaData.getColumnName(i) + ' ' + getSqlColumnType(i, metaData));
            if (i == n )
                println();
            else
                println(",");
        }
        println(")");
        // A blank line ends the statement for SqlScript
        println();
    }

    /**
     * VARCHAR columns get their display size appended, for example VARCHAR(50); every other type
     * is written by its name alone.
     */
    private static String getSqlColumnType(int index, ResultSetMetaData metaData) throws SQLException {
        String columnTypeName = metaData.getColumnTypeName(index);
        if (metaData.getColumnType(index) == Types.VARCHAR)
            return columnTypeName + '(' + metaData.getColumnDisplaySize(index) + ')';
        else
            return columnTypeName;
    }

    @Override
    public String toString() {
        // Names the target file when writing to one.
        if (file == null)
            return super.toString();
        else
            return file.toString();
    }
}
