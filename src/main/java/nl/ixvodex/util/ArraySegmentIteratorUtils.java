/*
 * Builds and combines ArraySegmentIterators, each of which walks (start, length) pairs and ends
 * with -1. createImmutableIterator, createFactory and createJoinedSegmentIterator drain their
 * inputs into two parallel int arrays and replay them through createSegmentIterator. The shared
 * iterator instead works lazily and pulls from both inputs as it goes. Draining consumes the
 * input, so that iterator cannot be walked again afterwards.
 */
package nl.ixvodex.util;

public final class ArraySegmentIteratorUtils {
    private ArraySegmentIteratorUtils() {
    }

    /**
     * Yields the overlaps of two segment streams in the manner of a merge: after each overlap it
     * advances the input whose segment ends first, then skips segments lying wholly before the
     * other input's segment. Both inputs are advanced once when the iterator is built. Example:
     * (0,5) and (3,7) meet at 3 with length min(5,10) - 3 = 2, and the next call advances the
     * first input because 5 <= 10.
     */
    public static ArraySegmentIterator createSharedSegmentIterator(final ArraySegmentIterator segmentIterator1, final ArraySegmentIterator segmentIterator2) {
        return new ArraySegmentIterator() {
            int pos1 = segmentIterator1.next();
            int length1 = segmentIterator1.length();

            int pos2 = segmentIterator2.next();
            int length2 = segmentIterator2.length();

            int pos = -1;
            int length = 0;
            public int next() {
                // Once either input is exhausted, no further overlap can exist.
                if (pos1 == -1 || pos2 == -1) return -1;
                // On the first call length is still 0, so no input is advanced before the search.
                if (length > 0) {
                    int end1 = pos1 + length1;
                    int end2 = pos2 + length2;
                    if (end1 <= end2) {
                        pos1 = segmentIterator1.next();
                        if (pos1 == -1) return -1;
                        length1 = segmentIterator1.length();
                    }
                    else {
                        pos2 = segmentIterator2.next();
                        if (pos2 == -1) return -1;
                        length2 = segmentIterator2.length();
                    }
                }
                // Two segments overlap unless one ends, at inclusive end pos + length - 1, before
                // the other starts; the segment lying behind is advanced.
                while (pos1 + length1 - 1 < pos2 || pos2 + length2 - 1 < pos1) {
                    if (pos1 + length1 - 1 < pos2) {
                        pos1 = segmentIterator1.next();
                        if (pos1 == -1) return -1;
                        length1 = segmentIterator1.length();
                    }
                    else {
                        pos2 = segmentIterator2.next();
                        if (pos2 == -1) return -1;
                        length2 = segmentIterator2.length();
                    }
                }
                assert pos1 != -1 && pos2 != -1;
                pos = pos1 > pos2 ? pos1 : pos2;
                int endPos = pos1 + length1 < pos2 + length2 ? pos1 + length1 : pos2 + length2;
                length = endPos - pos;
                return pos;
            }

            public int length() {
                return length;
            }

        };
    }

    public static ArraySegmentIterator createSegmentIterator(final int[] positions, final int[] lengths) {
        return new ArraySegmentIterator() {
            // index starts at -1 so that the first next moves to 0; positions and lengths are read
            // at the same index and must have the same length.
            int index = -1;

            public int next() {
                index++;
                if (index == positions.length) return -1; else return positions[index];
            }

            public int length() {
                if (index == positions.length) return -1; else return lengths[index];
            }

        };
    }

    public static ArraySegmentIterator createImmutableIterator(ArraySegmentIterator segmentIterator) {
        IntArrayList positions = new IntArrayList();
        IntArrayList lengths = new IntArrayList();
        // Draining exhausts the caller's iterator, and the result replays a snapshot of it.
        for (; ;) {
            final int pos = segmentIterator.next();
            if (pos == -1) break;
            positions.add(pos);
            lengths.add(segmentIterator.length());
        }
        return createSegmentIterator(positions.toArray(), lengths.toArray());
    }

    public static ArraySegmentIteratorFactory createFactory(ArraySegmentIterator segmentIterator) {
        IntArrayList positions = new IntArrayList();
        IntArrayList lengths = new IntArrayList();
        for (; ;) {
            final int pos = segmentIterator.next();
            if (pos == -1) break;
            positions.add(pos);
            lengths.add(segmentIterator.length());
        }
        final int[] posArray = positions.toArray();
        final int[] lenArray = lengths.toArray();
        // The arrays are filled once and shared by every iterator the factory creates, each of
        // which keeps its own index.
        return () -> createSegmentIterator(posArray, lenArray);
    }

    public static ArraySegmentIterator createSingleSegmentIterator(final int pos, final int length) {
        return new ArraySegmentIterator() {
            boolean consumed = false;
            public int next() {
                // length keeps returning the same value even after next has returned -1.
                if (consumed) return -1;
                consumed = true;
                return pos;
            }

            public int length() {
                return length;
            }

        };
    }

    public static ArraySegmentIterator createJoinedSegmentIterator(ArraySegmentIterator segmentIterator1, int lengthOfArray1BeforeJoining, ArraySegmentIterator segmentIterator2) {
        if ((segmentIterator1 == null || segmentIterator1 == ArraySegmentIterator.EMPTY) &&
                (segmentIterator2 == null || segmentIterator2 == ArraySegmentIterator.EMPTY)) return ArraySegmentIterator.EMPTY;
        // When only the first input is non-empty, it is returned unchanged, without copying or
        // shifting.
        if (segmentIterator2 == null || segmentIterator2 == ArraySegmentIterator.EMPTY) return segmentIterator1;
        IntArrayList positions = new IntArrayList();
        IntArrayList lengths = new IntArrayList();
        if (segmentIterator1 != null) {
            for (int pos1 = segmentIterator1.next(); pos1 != -1; pos1 = segmentIterator1.next()) {
                positions.add(pos1);
                lengths.add(segmentIterator1.length());
            }
        }
        for (int pos2 = segmentIterator2.next(); pos2 != -1; pos2 = segmentIterator2.next()) {
            // Positions from the second input are shifted past the first array: with
            // lengthOfArray1BeforeJoining 10, a segment (0,4) becomes (10,4).
            positions.add(lengthOfArray1BeforeJoining + pos2);
            lengths.add(segmentIterator2.length());
        }
        final int[] positionArray = positions.toArray();
        final int[] lengthArray = lengths.toArray();
        return createSegmentIterator(positionArray, lengthArray);
    }
}
