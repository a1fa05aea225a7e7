package nl.ixvodex.util;

/**
 * Creates instances of T; creation may fail with any exception.
 */
public interface Factory<T> {
	/**
	 * Declared to throw Exception so implementations can pass on checked failures without wrapping
	 * them.
	 */
	T create() throws Exception;
}
