/*
 * Creates a fresh ArraySegmentIterator on each call to create.
 */
package nl.ixvodex.util;

public interface ArraySegmentIteratorFactory {
    ArraySegmentIterator create();
}
