package nl.ixvodex.util;

/**
 * Implemented by objects that can be copied with a public clone() that throws no checked exception.
 * Implementations may narrow the return type.
 */
public interface CloneableObject extends Cloneable {
	/**
	 * Public and without a throws clause, unlike Object.clone(), which is protected and throws
	 * CloneNotSupportedException.
	 */
	Object clone();
}
