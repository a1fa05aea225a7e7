package nl.ixvodex.util;

/**
 * A list that can not be changed through this type.
 */
public interface UnmodifiableList<E> {
	/**
	 * The only member: true when the list holds no elements.
	 */
	boolean isEmpty();
}
