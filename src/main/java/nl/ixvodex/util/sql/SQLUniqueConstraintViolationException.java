/*
 * A subtype of the JDBC integrity-constraint exception that marks unique-key violations. A catch
 * of the parent type still catches it, while callers can also catch it on its own. Each
 * constructor passes its arguments unchanged to the matching superclass constructor.
 */
package nl.ixvodex.util.sql;

import java.sql.SQLIntegrityConstraintViolationException;

public class SQLUniqueConstraintViolationException extends SQLIntegrityConstraintViolationException {
    /**
     * Leaves the reason and SQLState null and the vendor code 0, as the JDBC no-argument
     * constructor does.
     */
    public SQLUniqueConstraintViolationException() {
    }

    public SQLUniqueConstraintViolationException(final String reason) {
        super(reason);
    }

    public SQLUniqueConstraintViolationException(final String reason, final String sqlState) {
        super(reason, sqlState);
    }

    public SQLUniqueConstraintViolationException(final String reason, final String sqlState, final int vendorCode) {
        super(reason, sqlState, vendorCode);
    }

    public SQLUniqueConstraintViolationException(final Throwable cause) {
        // The JDBC exception sets the reason to the cause's toString when the cause is not null.
        super(cause);
    }

    public SQLUniqueConstraintViolationException(final String reason, final Throwable cause) {
        super(reason, cause);
    }

    public SQLUniqueConstraintViolationException(final String reason, final String sqlState, final Throwable cause) {
        super(reason, sqlState, cause);
    }

    public SQLUniqueConstraintViolationException(final String reason, final String sqlState, final int vendorCode, final Throwable cause) {
        super(reason, sqlState, vendorCode, cause);
    }
}
