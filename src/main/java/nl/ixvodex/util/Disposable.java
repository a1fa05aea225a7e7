package nl.ixvodex.util;

/**
 * Implemented by objects that hold resources (threads, timers, files, cached data) that must be
 * released explicitly when the object is no longer used.
 */
public interface Disposable {
	/**
	 * Releases the resources of this object.
	 */
	void dispose();
}
