/*
 * Callback that receives a prepared statement through beforeExecute, which may throw SQLException;
 * NONE is a no-op instance whose toString is NONE.
 */
package nl.ixvodex.util.sql;

import java.sql.SQLException;

public interface ExecuteUpdateListener {
  public static final ExecuteUpdateListener NONE = new ExecuteUpdateListener() {
    @Override public void beforeExecute(final ExtendedPreparedStatement preparedStatement) {}
    @Override public String toString() { return "NONE";}
  };

  void beforeExecute(ExtendedPreparedStatement preparedStatement) throws SQLException;
}
