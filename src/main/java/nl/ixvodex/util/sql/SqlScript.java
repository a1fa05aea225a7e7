/*
 * Loads a SQL script from a classpath resource, a file or a reader, splits it into statements and
 * directive lines, and later runs them on a JDBC connection. Parsing happens once, in the
 * constructor through init; execution walks the stored list and evaluates #if, #else and #endIf
 * directives against the database type name, flags added by addFlag, a caller-supplied set of
 * upper-case table names and live column metadata. The caller's table-name set is updated as
 * CREATE TABLE and DROP TABLE statements run, so later directives in the same script see those
 * changes.
 */
package nl.ixvodex.util.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;

public class SqlScript {

    /**
     * Parsed statements with trailing semicolons removed, plus '#' directive lines kept as single
     * entries, in script order.
     */
    private final List<String> statements = new ArrayList<String>();
    /**
     * Names tested by the #ifFlag directives; matched exactly as set members.
     */
    private final Set<String> flags = new HashSet<String>();

    public SqlScript(String name) throws IOException {
        // The resource is looked up through the thread's context class loader, so the name is a
        // classpath path; a missing resource raises FileNotFoundException.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream inputStream = classLoader.getResourceAsStream(name);
        if (inputStream == null)
            throw new FileNotFoundException("Could not find resource '" + name + '\'');

        // InputStreamReader without a charset decodes with the platform default; the try block
        // closes the stream once parsing ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            init(reader, name);
        }
    }

    public SqlScript(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            init(reader, file.getPath());
        }
    }

    public SqlScript(Reader reader, String virtualFileName) throws IOException {
        init(reader, virtualFileName);
    }

    /**
     * Flags are only read when execute runs, so add them before calling it.
     */
    public void addFlag(String flag) {
        this.flags.add(flag);
    }

    /**
     * Builds statements line by line: a blank line or a '#' directive ends the pending statement,
     * other lines are joined to it with one space, and a statement can only start on a line
     * beginning with CREATE, DROP, ALTER, UPDATE or INSERT, compared case-sensitively. Any other
     * line while nothing is pending is dropped, so a lone "SELECT 1;" never becomes a statement.
     */
    private void init(Reader reader, String virtualFileName) throws IOException {
        LineReader lineReader = new LineReader(reader, virtualFileName);
        lineReader.setCommentLinePrefix((char) 0);
        // Blank lines must reach the loop, because they are what separates statements.
        lineReader.setSkipEmptyLines(false);
        String line;
        StringBuilder sql = new StringBuilder(100);
        while ((line = lineReader.readLine()) != null) {
            line = line.trim();
            // Whole-line remarks are skipped without ending the pending statement, so one
            // statement may span a comment line.
            if (line.startsWith("--"))
                continue;

            line = removeRemark(line);
            line = line.trim();
            if (line.isEmpty()) {
                if (sql.length() > 0) {
                    statements.add(removeSemiColon((sql.toString())));
                    sql.setLength(0);
                }
            } else if (line.charAt(0) == '#') {
                if (sql.length() > 0) {
                    statements.add(removeSemiColon(sql.toString()));
                    sql.setLength(0);
                }
                statements.add(removeSemiColon(line));
            } else {
                if (sql.length() > 0) {
                    sql.append(' ');
                    sql.append(line);
                } else if (line.startsWith("CREATE") || line.startsWith("DROP") || line.startsWith("ALTER") || line.startsWith("UPDATE") || line.startsWith("INSERT"))
                    sql.append(line);
            }
        }
        // Flushes a final statement that has no blank line after it.
        if (sql.length() > 0)
            statements.add(removeSemiColon(sql.toString()));
    }

    /**
     * Trims and removes one trailing semicolon: "DROP TABLE t;" becomes "DROP TABLE t", and "x;;"
     * becomes "x;".
     */
    private static String removeSemiColon(String line) {
        line = line.trim();
        if (line.isEmpty())
            return line;
        if (line.charAt(line.length() - 1) != ';')
            return line;
        return line.substring(0, line.length() - 1);
    }

    /**
     * Cuts the line at the first "--": "ALTER TABLE t ADD c INT -- note" gives "ALTER TABLE t ADD
     * c INT ", whose trailing space the caller trims.
     */
    private static String removeRemark(String line) {
        int posRemark = line.indexOf("--");
        if (posRemark == -1)
            return line;

        while (posRemark > 0 && line.charAt(posRemark) == ' ')
            posRemark--;
        return line.substring(0, posRemark);
    }

    /**
     * Takes a connection from the data source for one run and closes it afterwards, also when a
     * statement fails.
     */
    public void execute(final DataSource ds, String databaseTypeName, Set<String> existingUpperCaseTableNames)
            throws SQLException {
        try (Connection connection = ds.getConnection()) {
            execute(connection, databaseTypeName, existingUpperCaseTableNames);
        }
    }

    /**
     * Runs the entries in order on one Statement. ifBlock and elseBlock tell which branch is open
     * and ifConditionTrue holds the last evaluated condition; an SQL entry runs when no branch is
     * open, in the if branch with a true condition, or in the else branch with a false one.
     * Example: with database type "h2", "#ifDatabaseType oracle" skips the following statements
     * until #else, after which they run until #endIf.
     */
    public void execute(final Connection connection, String databaseTypeName, Set<String> existingUpperCaseTableNames)
            throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Results of executed statements are never read; the same Statement is also handed to
            // the column checks.
            statement.setMaxRows(1);
            String[] strings;
            boolean ifBlock = false;
            boolean elseBlock = false;
            boolean ifConditionTrue = false;
            boolean skipCreateExistingTables = false;

            boolean active;
            for (int i = 0, n = statements.size(); i < n; i++) {
                String sql = statements.get(i);

                // The isEmpty test guards charAt(0); any entry not starting with '#' is treated as
                // SQL.
                if (sql.isEmpty() || sql.charAt(0) != '#') {
                    active = ifConditionTrue && ifBlock ||
                            !ifConditionTrue && elseBlock ||
                            !ifBlock && !elseBlock;
                    if (active) {
                        if (TextUtils.startsWithIgnoreCase(sql, "CREATE TABLE")) {
                            // The table name is the third space-separated token before '(':
                            // "CREATE TABLE orders (id INT)" yields "orders", kept in the set as
                            // "ORDERS".
                            int endPos = sql.indexOf('(');
                            strings = TextUtils.split(endPos < 0 ? sql : sql.substring(0, endPos), ' ', '"');
                            String tableName = strings[2];
                            // After #skipCreateExistingTables, a CREATE TABLE for a name already
                            // in the set is not executed; otherwise the name is recorded before
                            // the statement runs.
                            if (skipCreateExistingTables && existingUpperCaseTableNames.contains(tableName.toUpperCase())) // tabel bestaat al
                                continue;
                            existingUpperCaseTableNames.add(tableName.toUpperCase());
                        } else if (TextUtils.startsWithIgnoreCase(sql, "DROP TABLE")) {
                            strings = TextUtils.split(sql, ' ', '"');
                            String tableName = strings[2];
                            existingUpperCaseTableNames.remove(tableName.toUpperCase());
                        }

                        try {
                            statement.execute(sql);
                            // Each statement is committed on its own, so earlier statements stay
                            // applied when a later one fails.
                            connection.commit();
                        } catch (SQLException ex) {
                            // Failures of statements containing CREATE INDEX in any letter case
                            // are ignored and the script continues; any other failure ends the
                            // run.
                            if (!sql.toUpperCase().contains("CREATE INDEX"))
                                throw ex;
                        }
                    }
                } else {
                    // Directive arguments are the following tokens and absent ones are null;
                    // "#ifColumnMissing orders note" gives s1 "orders", s2 "note", s3 and s4 null.
                    String[] stringParts = TextUtils.split(sql, ' ', '"');
                    String directive = stringParts[0];
                    final String s1 = stringParts.length >= 2 ? stringParts[1] : null;
                    final String s2 = stringParts.length >= 3 ? stringParts[2] : null;
                    final String s3 = stringParts.length >= 4 ? stringParts[3] : null;
                    final String s4 = stringParts.length >= 5 ? stringParts[4] : null;

                    if (directive.equalsIgnoreCase("#ifFlagExists")) {
                        ifBlock = true;
                        ifConditionTrue = this.flags.contains(s1);
                    } else if (directive.equalsIgnoreCase("#ifFlagMissing")) {
                        ifBlock = true;
                        ifConditionTrue = !this.flags.contains(s1);
                    } else if (directive.equalsIgnoreCase("#ifNotDatabaseType")) {
                        ifBlock = true;
                        ifConditionTrue = !databaseTypeName.equalsIgnoreCase(s1);
                    } else if (directive.equalsIgnoreCase("#ifDatabaseType")) {
                        ifBlock = true;
                        ifConditionTrue = databaseTypeName.equalsIgnoreCase(s1);
                    } else if (directive.equalsIgnoreCase("#ifTableMissingAndDatabaseType")) {
                        ifBlock = true;
                        ifConditionTrue = !existingUpperCaseTableNames.contains(s1.toUpperCase()) &&
                                databaseTypeName.equalsIgnoreCase(s2);
                    } else if (directive.equalsIgnoreCase("#ifTableExists")) {
                        // This and the later #if forms reject a new #if while an if branch is
                        // open, so these blocks cannot be nested.
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = existingUpperCaseTableNames.contains(s1.toUpperCase());
                    } else if (directive.equalsIgnoreCase("#ifTableMissing")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = !existingUpperCaseTableNames.contains(s1.toUpperCase());
                    } else if (directive.equalsIgnoreCase("#ifColumnExists")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        // False when the table is not in the set, without querying the database.
                        ifConditionTrue = columnExists(existingUpperCaseTableNames, s1, s2, statement);
                    } else if (directive.equalsIgnoreCase("#ifColumnExistsAndDatabaseType")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = columnExists(existingUpperCaseTableNames, s1, s2, statement) &&
                                databaseTypeName.equalsIgnoreCase(s3);
                    } else if (directive.equalsIgnoreCase("#ifColumnMissingAndDatabaseType")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = !columnExists(existingUpperCaseTableNames, s1, s2, statement) &&
                                databaseTypeName.equalsIgnoreCase(s3);
                    } else if (directive.equalsIgnoreCase("#ifColumnMissing")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        // Because columnExists is false for an unknown table, #ifColumnMissing
                        // holds both when the column is absent and when the table is unknown;
                        // #ifColumnMissingTableExists below requires the table to be known.
                        ifConditionTrue = !columnExists(existingUpperCaseTableNames, s1, s2, statement);
                    } else if (directive.equalsIgnoreCase("#ifFlagExistsAndDatabaseTypeAndColumnMissing")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = this.flags.contains(s1) && databaseTypeName.equalsIgnoreCase(s2) &&
                                !columnExists(existingUpperCaseTableNames, s3, s4, statement);
                    } else if (directive.equalsIgnoreCase("#ifFlagExistsAndDatabaseTypeAndColumnExists")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = this.flags.contains(s1) && databaseTypeName.equalsIgnoreCase(s2) &&
                                columnExists(existingUpperCaseTableNames, s3, s4, statement);
                    } else if (directive.equalsIgnoreCase("#ifFlagMissingAndColumnMissing")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = !this.flags.contains(s1) && !columnExists(existingUpperCaseTableNames, s2, s3, statement);
                    } else if (directive.equalsIgnoreCase("#ifColumnMissingTableExists")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = columnMissingTableExists(existingUpperCaseTableNames, s1, s2, statement);
                    } else if (directive.equalsIgnoreCase("#ifConstraintExists")) {
                        if (ifBlock)
                            throw new SQLException("nested if not allowed");
                        ifBlock = true;
                        ifConditionTrue = constraintExists(s1, s2, statement);
                    } else if (directive.equalsIgnoreCase("#else")) {
                        ifBlock = false;
                        elseBlock = true;
                    } else if (directive.equalsIgnoreCase("#endIf")) {
                        // #endIf closes whichever branch is open and fails when none is.
                        if (!ifBlock && !elseBlock)
                            throw new SQLException("endIf without #if or #else");
                        ifBlock = false;
                        elseBlock = false;
                    } else if (directive.equalsIgnoreCase("#skipCreateExistingTables")) {
                        // Stays on for the rest of the run; no directive turns it off.
                        skipCreateExistingTables = true;
                    } else
                        throw new SQLException("Unknown statement " + sql);
                }
            }
        }
    }

    /**
     * Reads foreign keys through DatabaseMetaData.getCrossReference with the table as both
     * primary-key and foreign-key table, matching column 12 (FK_NAME in JDBC) against
     * constraintName ignoring case.
     */
    private static boolean constraintExists(String tableName, String constraintName, Statement statement)
            throws SQLException {
        statement.setMaxRows(1);
        Connection connection = statement.getConnection();
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet resultSet = metaData.getCrossReference(null, null, tableName, null, null, tableName)) {
            while (resultSet.next()) {
                if (resultSet.getString(12).equalsIgnoreCase(constraintName))
                    return true;
            }
        }
        return false;
    }

    private static boolean columnExists(Set<String> upperCaseTableNames, String tableName, String columnName, Statement statement)
            throws SQLException {
        // The set check short-circuits, so SqlUtils is only consulted for tables the caller listed
        // or the script created.
        return upperCaseTableNames.contains(tableName.toUpperCase()) &&
                SqlUtils.columnExists(statement, tableName, columnName);
    }

    private static boolean columnMissingTableExists(Set<String> upperCaseTableNames, String tableName, String columnName, Statement statement)
            throws SQLException {
        // True only when the table is in the set and SqlUtils reports the column absent.
        return upperCaseTableNames.contains(tableName.toUpperCase()) &&
                !SqlUtils.columnExists(statement, tableName, columnName);
    }
}
