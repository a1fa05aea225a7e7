package nl.ixvodex.util.sql;

/**
 * Callback that binds one T onto a statement's parameters; it may throw any exception.
 */
public interface ParameterSetter<T> {
    void setParameters(ExtendedPreparedStatement statement, T parameters) throws Exception;
}
