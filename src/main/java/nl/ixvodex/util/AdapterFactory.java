/*
 * Builds a B from a source of type A; creation may throw any exception.
 */
package nl.ixvodex.util;

public interface AdapterFactory<A, B> {
    B create(A source) throws Exception;
}
