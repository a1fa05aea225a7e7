package nl.ixvodex.util.sql;

import java.sql.SQLException;

/**
 * A distinct SQLException subtype, so a catch block can handle time-outs apart from other SQL
 * errors.
 */
public class SQLTimeOutException extends SQLException {
    public SQLTimeOutException(final String reason) {
        super(reason);
    }

    public SQLTimeOutException(final String reason, final Throwable cause) {
        super(reason, cause);
    }
}
