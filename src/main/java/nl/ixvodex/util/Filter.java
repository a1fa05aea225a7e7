package nl.ixvodex.util;

/**
 * Decides whether an object passes.
 */
public interface Filter<T> {
	/**
	 * True when the object passes this filter.
	 */
	boolean accept(T object);
}
