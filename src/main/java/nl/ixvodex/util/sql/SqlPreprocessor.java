/*
 * Defines a hook that rewrites SQL text before use, with NONE as the identity rewrite.
 */
package nl.ixvodex.util.sql;

import java.sql.SQLException;

public interface SqlPreprocessor {
    String process(String sql) throws SQLException;

    /**
     * Returns its input unchanged.
     */
    SqlPreprocessor NONE = new SqlPreprocessor() {
        @Override
        public String process(String sql) {
            return sql;
        }

        @Override
        public String toString() {
            return "NONE";
        }
    };
}
