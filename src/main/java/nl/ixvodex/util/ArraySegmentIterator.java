/*
 * Walks array segments: next gives each start, or -1 when done; length gives its size.
 */
package nl.ixvodex.util;

public interface ArraySegmentIterator {
    int next();

    int length();

    ArraySegmentIterator EMPTY = new ArraySegmentIterator() {

        public int next() {
            return -1;
        }

        public int length() {
            return 0;
        }
    };
}
