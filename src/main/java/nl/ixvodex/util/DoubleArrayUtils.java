/*
 * Static helpers for primitive double arrays and for sub-ranges given as a start pos and a length.
 * They cover searching, counting, replacing, aggregate statistics, interpolation, and copying,
 * resizing, joining and splitting. Many range-taking methods validate their arguments through
 * checkArg and then scan indices pos to pos + length - 1, and the whole-array overloads forward to
 * them with pos 0. NaN is handled separately in search, count and replace because NaN == NaN is
 * false. The hinted and closest binary searches build on the plain binary search and its negative
 * insertion-point encoding, and the copying methods share arraycopy and EMPTY_ARRAY.
 */
package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Utility class for primitive doubles arrays.
 *
 */
public final class DoubleArrayUtils {

    /**
     * Shared zero-length result returned by select, resize and copyOfRange instead of allocating a
     * new empty array; having no elements, it cannot be changed through any caller.
     */
    public static final double[] EMPTY_ARRAY = new double[0];

    private DoubleArrayUtils() {
        // prevent normal construction
    }

    /**
     * Compares a[aPos..aPos+aLength) with b[bPos..bPos+bLength) element by element using
     * MathUtils.equals. Two null arrays count as equal and exactly one null counts as unequal; the
     * null checks come before checkArg so that these cases return a result instead of throwing.
     * Ranges of different lengths are unequal without scanning, and the same array at the same
     * start is equal without scanning.
     */
    public static boolean equals(final double[] a, final int aPos, final int aLength,
                                 final double[] b, final int bPos, final int bLength) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        checkArg("a", a, aPos, aLength);
        checkArg("b", b, bPos, bLength);

        if (aLength != bLength) {
            return false;
        }

        if (a == b && aPos == bPos) {
            return true;
        }

        // i walks a's range and j walks b's range in step, and n is the exclusive end of a's
        // range. Because the lengths are already known to match, j stays inside b's range.
        for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++) {
            if (!MathUtils.equals(a[i], b[j])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Delegates to indexOf, so a NaN value finds a NaN element, and 0.0 and -0.0 match each other
     * because == treats them as equal.
     */
    public static boolean contains(final double[] array, final double value) {
        return indexOf(array, value) != -1;
    }

    public static boolean containsNaN(final double[] array) {
        return indexOfNaN(array) != -1;
    }

    public static boolean containsNonNaN(final double[] array) {
        return indexOfNonNaN(array) != -1;
    }

    /**
     * Unlike the indexOf-based checks, this returns false for a null array rather than throwing.
     */
    public static boolean containsInfinite(final double[] array) {
        if (array == null) {
            return false;
        }
        for (final double v : array) {
            if (Double.isInfinite(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads array.length before any validation, so a null array fails here with
     * NullPointerException and not with checkArg's IllegalArgumentException.
     */
    public static int indexOf(final double[] array, double value) {
        return indexOf(array, 0, array.length, value);
    }

    public static int indexOf(final double[] array, final int pos, final int length, double value) {
        checkArg("array", array, pos, length);
        // NaN never compares equal to anything, itself included, so a NaN value needs its own
        // isNaN scan. Without this branch a NaN search would always return -1.
        if (Double.isNaN(value)) {
            for (int i = pos, n = pos + length; i < n; i++) {
                if (Double.isNaN(array[i])) {
                    return i;
                }
            }
        } else {
            for (int i = pos, n = pos + length; i < n; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        // -1 means no match; any match is an absolute index into array and not an offset from pos.
        return -1;
    }

    public static int indexOfNaN(final double[] array) {
        return indexOfNaN(array, 0, array.length);
    }

    public static int indexOfNaN(final double[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos + length; i < n; i++) {
            if (Double.isNaN(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfNonNaN(final double[] array) {
        return indexOfNonNaN(array, 0, array.length);
    }

    public static int indexOfNonNaN(final double[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos + length; i < n; i++) {
            if (!Double.isNaN(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backwards from the last element, so it finds the highest non-NaN index. It returns -1
     * for an empty or all-NaN array.
     */
    public static int lastIndexOfNonNaN(final double[] array) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        for (int i = array.length - 1; i >= 0; i--) {
            if (!Double.isNaN(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Binary search with hint, performs best if the value is at or next to the hint index.
     * Uses unsigned unsigned right shift of mid = (low + high) >>> 1;  in order to prevent overflow.
     */
    public static int binarySearch(final double[] sortedArray, int pos, final int length, final double key, int hint) {
        // A negative hint is read as an earlier not-found result from binarySearch and decoded
        // back to its insertion point. For example, -3 becomes 2.
        if (hint < 0) {
            hint = -(hint + 1);
        }
        // ensure hint is inside range
        int n = pos + length;
        // The hint is clamped into [pos, n - 1] so that sortedArray[hint] can be read. This read
        // happens before any checkArg call.
        if (hint < pos) {
            hint = pos;
        }
        if (hint >= n) {
            hint = n - 1;
        }
        double hintKey = sortedArray[hint];

        // The method only looks at the hint and its immediate neighbour. For example, in {1, 3, 5,
        // 7} with key 4 and hint 2, hintKey is 5 and the left neighbour is 3, so it returns -3,
        // meaning insertion point 2. Any case not settled by these two reads, including a NaN key
        // where every comparison is false, falls through to the full search.
        if (hintKey == key) { // match
            return hint;
        } else if (key < hintKey) { // value left of hint
            if (hint == pos) {
                return -hint - 1; // insertion point = hint
            }

            // The key is below hintKey and hint > pos, so the only remaining local case is that
            // the key lies between sortedArray[hint - 1] and hintKey.
            int low = hint - 1;
            double lowVal = sortedArray[low];
            if (lowVal == key) {
                return low;
            }
            if (key > lowVal) {
                return -hint - 1; // insertion point = hint
            }
        } else if (key > hintKey) {// value right of hint
            int high = hint + 1;

            // The hint is the last slot of the range and the key is larger, so the insertion point
            // is the end of the range.
            if (high == n) {
                return -high - 1; // insertion point = high
            }
            double highVal = sortedArray[high];
            if (highVal == key) {
                return high;
            }
            if (key < highVal) {
                return -high - 1; // insertion point = hint + 1
            }
        }

        return binarySearch(sortedArray, pos, length, key); // fall back to full search
    }

    /**
     * First checks to see if the key is outside the range,
     * This method uses unsigned unsigned right shift of mid = (low + high) >>> 1;  in order to prevent overflow.
     */
    public static int binarySearch(final double[] sortedArray, int pos, final int length, final double key) {
        // This validates pos and length, but it then reads sortedArray[low] unconditionally.
        checkArg("sortedArray", sortedArray, pos, length);

        int low = pos;
        int high = pos + length - 1;

        double lowVal = sortedArray[low];
        // Checking both ends first settles keys outside the range without entering the loop. The
        // result for a missing key is -(insertionPoint + 1), the same encoding as
        // Arrays.binarySearch.
        if (lowVal == key) { // first // optimization
            return low;
        } else if (key < lowVal) { // before first // optimization
            return -(low + 1);
        }

        double highVal = sortedArray[high];
        if (highVal == key) { // last // optimization
            return high;
        } else if (key > highVal) { // after last // optimization
            // high + 2 equals pos + length + 1, which encodes the insertion point pos + length,
            // just past the range. For example, with pos 0, length 4 and a key above the last
            // value, the result is -5.
            return -(high + 2);
        }

        while (low <= high) {
            // The unsigned shift halves the sum as if it were unsigned, so even an int-overflowing
            // low + high gives the right midpoint.
            int mid = (low + high) >>> 1;
            double midVal = sortedArray[mid];
            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }

        // When the loop ends, low is the first index whose value exceeds the key, which is the
        // insertion point.
        return -(low + 1); // key not found.
    }

    public static int binarySearchClosest(final double[] sortedArray, final double value) {
        return binarySearchClosest(sortedArray, 0, sortedArray.length, value);
    }

    /**
     * Same as the non-hinted overload but locates the key with the hinted search. An empty range
     * returns -1, and a one-element range returns pos without reading the array.
     */
    public static int binarySearchClosest(final double[] sortedArray, final int pos, final int length, final double value, final int hint) {
        if (length == 0) {
            return -1;
        }
        if (length == 1) {
            return pos;
        }
        int res = binarySearch(sortedArray, pos, length, value, hint);
        if (res >= 0) {
            return res;
        }
        // The negative result is decoded to the insertion point. A point at either end of the
        // range clamps to the nearest existing index.
        res = -(res + 1);
        if (res == pos + length) {
            return pos + length - 1;
        } else if (res == pos) {
            return pos;
        }
        double low = sortedArray[res - 1];
        double high = sortedArray[res];
        // Picks the nearer of the two neighbours, and a tie goes to the higher index. For example,
        // in {1, 3, 5, 7} value 4 gives insertion point 2; 4 - 3 < 5 - 4 is false, so index 2
        // (value 5) is returned, while value 3.9 returns index 1.
        if (value - low < high - value) {
            return res - 1;
        } else {
            return res;
        }
    }

    /**
     * Returns the index of the element nearest to value in a sorted range, or -1 for an empty
     * range. An exact match returns its index, and values outside the range clamp to the first or
     * last index.
     */
    public static int binarySearchClosest(final double[] sortedArray, final int pos, final int length, final double value) {
        if (length == 0) {
            return -1;
        }
        if (length == 1) {
            return pos;
        }
        int res = binarySearch(sortedArray, pos, length, value);
        if (res >= 0) {
            return res;
        }
        res = -(res + 1);
        if (res == pos + length) {
            return pos + length - 1;
        } else if (res == pos) {
            return pos;
        }
        double low = sortedArray[res - 1];
        double high = sortedArray[res];
        // Ties go to the higher index: for value 4 between 3 and 5, both distances are 1, so res
        // is returned.
        if (value - low < high - value) {
            return res - 1;
        } else {
            return res;
        }
    }

    public static int count(final double[] array, double value) {
        return count(array, 0, array.length, value);
    }

    public static int count(final double[] array, final int pos, final int length, double value) {
        checkArg("array", array, pos, length);
        int res = 0;
        // As in indexOf, NaN is counted with isNaN because NaN == NaN is false. In the else
        // branch, 0.0 and -0.0 are counted together.
        if (Double.isNaN(value)) {
            for (int i = pos, n = pos + length; i < n; i++) {
                if (Double.isNaN(array[i])) {
                    res++;
                }
            }
        } else {
            for (int i = pos, n = pos + length; i < n; i++) {
                if (array[i] == value) {
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * Replaces every element equal to oldValue in place. A NaN oldValue is delegated to replaceNaN
     * because == could never match it.
     */
    public static void replace(double[] array, final double oldValue, final double newValue) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        if (Double.isNaN(oldValue)) {
            replaceNaN(array, newValue);
            return;
        }
        // Equal old and new values leave the array unchanged, so the scan is skipped. Since 0.0 ==
        // -0.0 is true, a request to swap one zero sign for the other also returns here.
        if (oldValue == newValue) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == oldValue) {
                array[i] = newValue;
            }
        }
    }

    public static void replaceNaN(double[] array, final double newValue) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        // Writing NaN over NaN changes nothing, so the scan is skipped.
        if (Double.isNaN(newValue)) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            if (Double.isNaN(array[i])) {
                array[i] = newValue;
            }
        }
    }

    /**
     * Overwrites every element in the inclusive interval [minValue, maxValue]. NaN elements are
     * never replaced because both comparisons are false for NaN, and a null array fails with
     * NullPointerException.
     */
    public static void replace(double[] array, final double minValue, final double maxValue, final double newValue) {
        for (int i = 0; i < array.length; i++) {
            if (minValue <= array[i] && array[i] <= maxValue) {
                array[i] = newValue;
            }
        }
    }

    public static double minSkipNaN(final double[] array) {
        return minSkipNaN(array, 0, array.length);
    }

    /**
     * NaN elements are skipped implicitly because v < res is false for NaN. The result is NaN when
     * no element compares below positive infinity: for an empty range, an all-NaN range, or a
     * range holding only positive infinity.
     */
    public static double minSkipNaN(final double[] array, final int pos, final int length) {
        double res = Double.POSITIVE_INFINITY;
        for (int i = pos, n = pos + length; i < n; i++) {
            double v = array[i];
            if (v < res) {
                res = v;
            }
        }
        if (res == Double.POSITIVE_INFINITY) {
            return Double.NaN;
        } else {
            return res;
        }
    }

    public static double maxSkipNaN(final double[] array) {
        return maxSkipNaN(array, 0, array.length);
    }

    /**
     * Mirror of minSkipNaN starting from negative infinity. NaN is returned when nothing exceeds
     * negative infinity, which includes empty, all-NaN and all-negative-infinity ranges.
     */
    public static double maxSkipNaN(final double[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);
        double res = Double.NEGATIVE_INFINITY;
        for (int i = pos, n = pos + length; i < n; i++) {
            double v = array[i];
            if (v > res) {
                res = v;
            }
        }
        if (res == Double.NEGATIVE_INFINITY) {
            return Double.NaN;
        } else {
            return res;
        }
    }

    public static double sum(final double[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Returns 0 for an empty range. Otherwise it seeds the total with the first element and adds
     * the rest in index order, so any NaN makes the result NaN.
     */
    public static double sum(final double[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);
        if (length == 0) {
            return 0;
        }
        double res = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; i++) {
            res += array[i];
        }
        return res;
    }

    public static double sumSkipNaN(final double[] array) {
        return sumSkipNaN(array, 0, array.length);
    }

    /**
     * Returns 0 both for an empty range and for a range that is entirely NaN, since nothing is
     * added in either case.
     */
    public static double sumSkipNaN(final double[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);
        if (length == 0) {
            return 0;
        }
        double res = 0;
        for (int i = pos, n = pos + length; i < n; i++) {
            double v = array[i];
            if (!Double.isNaN(v)) {
                res += array[i];
            }
        }
        return res;
    }

    public static double mean(final double[] array) {
        return mean(array, 0, array.length);
    }

    /**
     * Divides the plain sum by the full length, so any NaN element makes the mean NaN. Use
     * meanSkipNaN to average only the numbers. An empty range gives NaN instead of 0 / 0.
     */
    public static double mean(double[] array, final int beginIndex, final int length) {
        if (length == 0) {
            return Double.NaN;
        } else {
            return sum(array, beginIndex, length) / length;
        }
    }

    public static double meanSkipNaN(final double[] array) {
        return meanSkipNaN(array, 0, array.length);
    }

    /**
     * Divides by the count of non-NaN values rather than by length. For example, {1, NaN, 3} gives
     * 4 / 2 = 2. It is NaN when no value is counted.
     */
    public static double meanSkipNaN(final double[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);
        double res = 0;
        int count = 0;
        for (int i = pos, n = pos + length; i < n; i++) {
            double v = array[i];
            if (!Double.isNaN(v)) {
                res += v;
                count++;
            }
        }
        if (count == 0) {
            return Double.NaN;
        } else {
            return res / count;
        }
    }

    /**
     * Returns true if this array does not contain duplicate values
     * and all of its elements are sorted in ascending order.
     */
    public static boolean isAscending(double[] array) {

        if (array.length <= 1) {
            return true;
        }

        double lastValue = array[0];
        for (int i = 1; i < array.length; i++) {
            double v = array[i];
            // The check uses <=, so an equal neighbour fails. For example, {1, 2, 2} is not
            // ascending here.
            if (v <= lastValue) {
                return false;
            }
            lastValue = v;
        }
        return true;
    }

    /**
     * Returns true if this array is sorted in ascending order, regardless of whether this array contains duplicate values.
     */
    public static boolean isSortedAscending(double[] array) {

        if (array.length <= 1) {
            return true;
        }

        double lastValue = array[0];
        for (int i = 1; i < array.length; i++) {
            double v = array[i];
            // The check uses <, so equal neighbours pass. For example, {1, 2, 2} is sorted here
            // but not ascending for isAscending.
            if (v < lastValue) {
                return false;
            }
            lastValue = v;
        }
        return true;
    }

    /**
     * Builds a new array whose i-th element is array[indices[i]], so indices may repeat or be in
     * any order. An index outside array throws ArrayIndexOutOfBoundsException, and empty indices
     * returns EMPTY_ARRAY.
     */
    public static double[] select(double[] array, int[] indices) {
        if (indices.length == 0) {
            return EMPTY_ARRAY;
        }
        double[] res = new double[indices.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = array[indices[i]];
        }
        return res;
    }

    /**
     * Returns the value at x interpolated between points described
     * by xs (independent coordinate) and ys (dependent coordinates).
     */
    public static long getInterpolatedValueY(double[] xs, long[] ys, final double x) {
        // Same lookup as the double overload, but with long ys and a truncating cast of the
        // result.
        if (xs == null) {
            throw new IllegalArgumentException("xs == null");
        }
        if (ys == null) {
            throw new IllegalArgumentException("ys == null");
        }
        if (xs.length != ys.length) {
            throw new IllegalArgumentException("xs.length != ys.length");
        }
        // The ascending check runs only when assertions are enabled. Without them, unsorted xs are
        // not detected and the search result is unspecified.
        assert DoubleArrayUtils.isAscending(xs);

        final int i = Arrays.binarySearch(xs, x);

        if (i >= 0) {
            return ys[i];
        }

        final int insertionPoint = -(i + 1);

        if (insertionPoint == 0) {
            return ys[0];
        }

        if (insertionPoint == xs.length) {
            return ys[ys.length - 1];
        }

        final double x1 = xs[insertionPoint - 1];
        final double x2 = xs[insertionPoint];
        final double y1 = ys[insertionPoint - 1];
        final double y2 = ys[insertionPoint];

        // The ys are widened to double, interpolated linearly, and cast back to long, which
        // truncates toward zero. For example, xs {0, 10}, ys {100, 200} and x = 2.5 give 100 +
        // 0.25 * 100 = 125.
        return (long) (y1 + ((x - x1) / (x2 - x1)) * (y2 - y1));
    }

    /**
     * Returns the value at x interpolated between points described
     * by xs (independent coordinate) and ys (dependent coordinates).
     */
    public static double getInterpolatedValueY(double[] xs, double[] ys, final double x) {
        if (xs == null) {
            throw new IllegalArgumentException("xs == null");
        }
        if (ys == null) {
            throw new IllegalArgumentException("ys == null");
        }
        if (xs.length != ys.length) {
            throw new IllegalArgumentException("xs.length != ys.length");
        }
        assert DoubleArrayUtils.isAscending(xs);

        // Arrays.binarySearch returns an exact index, or -(insertionPoint + 1) when x is absent.
        final int i = Arrays.binarySearch(xs, x);

        if (i >= 0) {
            return ys[i];
        }

        final int insertionPoint = -(i + 1);

        // An x below the first point or above the last is clamped to the end y values; there is no
        // extrapolation.
        if (insertionPoint == 0) {
            return ys[0];
        }

        if (insertionPoint == xs.length) {
            return ys[ys.length - 1];
        }

        final double x1 = xs[insertionPoint - 1];
        final double x2 = xs[insertionPoint];
        final double y1 = ys[insertionPoint - 1];
        final double y2 = ys[insertionPoint];

        // Linear interpolation between the bracketing points. For example, xs {0, 10}, ys {100,
        // 200} and x = 2.5 give 100 + (2.5 / 10) * 100 = 125.
        return y1 + ((x - x1) / (x2 - x1)) * (y2 - y1);
    }

    /**
     * Returns a new ArraySegmentIterator to iterate over array segments from range.
     */
    public static ArraySegmentIterator createRangeSegmentIterator(final double[] array, final int pos, final int length, final DoubleRange range) {
        checkArg("array", array, pos, length);
        // The first element in range, as judged by range, is found up front. If there is none, the
        // shared EMPTY iterator is returned instead of an anonymous one.
        final int startPos = range.indexOfInRange(array, pos, length);
        if (startPos == -1) {
            return ArraySegmentIterator.EMPTY;
        }
        // Iterates over the runs of consecutive in-range elements within [pos, pos + length). Each
        // next() returns a run's start index, and length() then gives that run's length, so next()
        // must be called before length(). After the last run, next() returns -1.
        return new ArraySegmentIterator() {
            // currentPos holds the start of the current run, or -1 once the final run has been
            // handed out. currentLength holds the length of the run last returned, and 0 before
            // the first call.
            private int currentPos = startPos;
            private int currentLength = 0;

            public int next() {
                if (currentPos == -1) {
                    return -1;
                }
                // On every call after the first, the search resumes just past the previous run,
                // and the remaining length is measured to the end of the requested range. The
                // first call skips this and reuses startPos.
                if (currentLength != 0) {
                    currentPos = range.indexOfInRange(array, currentPos + currentLength, pos + length - currentPos - currentLength);
                    if (currentPos == -1) {
                        return -1;
                    }
                }
                final int outOfRangePos = range.indexOfOutOfRange(array, currentPos, pos + length - currentPos);
                // No out-of-range element follows, so this run extends to the end of the range and
                // is the last one. currentPos is set to -1 so that the next call reports the end.
                if (outOfRangePos == -1) {
                    currentLength = pos + length - currentPos;
                    final int res = currentPos;
                    currentPos = -1;
                    return res;
                }
                currentLength = outOfRangePos - currentPos;
                return currentPos;
            }

            public int length() {
                return currentLength;
            }
        };
    }

    /**
     * Converts all of the elements of array into Double objects.
     */
    public static Double[] box(double[] array) {
        // Each element is autoboxed into a new Double array of the same length.
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        Double[] res = new Double[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    /**
     * Unboxes the elements from Double array to its primitive counterpart.
     * If Double array contains null values NullPointerException will be thrown.
     */
    public static double[] unbox(Double[] array) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        double[] res = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    /**
     * Unboxes the elements from Double array to its primitive counterpart.
     * If the elements of Double array is null it will replace it with nullValue
     */
    public static double[] unbox(Double[] array, double nullValue) {
        // Null elements become nullValue instead of throwing.
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        double[] res = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            Double value = array[i];
            res[i] = value == null ? nullValue : value;
        }
        return res;
    }

    /**
     * Throws IllegalArgumentException unless array is non-null, pos >= 0, length >= 0 and pos +
     * length <= array.length. A zero length at pos == array.length passes.
     */
    public static void checkArg(String arrayName, double[] array, final int pos, final int length) {
        if (array == null) {
            throw new IllegalArgumentException(arrayName + " == null");
        }
        if (pos < 0) {
            throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
        }
        if (length < 0) {
            throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
        }
        if (pos + length > array.length) {
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
        }
    }

    /**
     * Resizes array to size. If size < oldSize afterwards the
     * tail will be cut off with length = size. In other case
     * difference between oldSize and size is filled with 0's
     */
    public static double[] resize(double[] array, final int size) {
        // A zero size returns EMPTY_ARRAY, and an unchanged size returns the same instance. Any
        // other size returns a new array, so callers must use the returned reference. For example,
        // {1, 2, 3} resized to 5 becomes {1, 2, 3, 0, 0}, and resized to 2 becomes {1, 2}.
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        if (size < 0) {
            throw new IllegalArgumentException("size < 0");
        }
        if (size == 0) {
            return EMPTY_ARRAY;
        }
        int oldSize = array.length;
        if (oldSize == size) {
            return array; // nothing to do
        }

        double[] res = new double[size];

        final int preservedSize = size < oldSize ? size : oldSize;
        if (preservedSize > 0) {
            arraycopy(array, 0, res, 0, preservedSize);
        }
        return res;
    }

    /**
     * Copies src into dest element by element and requires equal lengths. Differing lengths throw
     * before anything is written.
     */
    public static void copy(double[] src, double[] dest) {

        if (src == null) {
            throw new IllegalArgumentException("src == null");
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest == null");
        }

        int srcLength = src.length;
        int dstLength = dest.length;

        if (srcLength != dstLength) {
            throw new IllegalArgumentException("src.length != dst.length");
        }

        arraycopy(src, 0, dest, 0, srcLength);
    }

    /**
     * Joins two arrays.
     */
    public static double[] join(final double[] array1, final double[] array2) {

        // Two nulls give null, and one null gives a clone of the other array. Otherwise a new
        // array holds array1 followed by array2, so the result never aliases an input.
        if (array1 == null && array2 == null) {
            return null;
        }
        if (array1 == null) {
            return array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }

        final double[] res = new double[array1.length + array2.length];

        arraycopy(array1, 0, res, 0, array1.length);
        arraycopy(array2, 0, res, array1.length, array2.length);

        return res;
    }

    /**
     * Joins several arrays.
     * NOTE: Null sub-arrays will be ignored.
     */
    public static double[] join(final double[][] arrays) {

        if (arrays == null) {
            throw new IllegalArgumentException("arrays == null");
        }

        // The total is counted first so that the result is allocated once. j tracks the write
        // offset, and null entries add nothing to it.
        final double[] res = new double[countElements(arrays)];

        for (int i = 0, j = 0; i < arrays.length; i++) {
            final double[] array = arrays[i];
            if (array != null) {
                arraycopy(array, 0, res, j, array.length);
                j += array.length;
            }
        }

        return res;
    }

    /**
     * Splits one array to more arrays of maxArrayLength;
     */
    public static double[][] split(final double[] array, final int maxArrayLength) {

        // An array no longer than maxArrayLength is returned itself inside a one-element outer
        // array, without copying. Longer arrays are copied into full chunks plus one shorter tail
        // chunk. For example, length 10 with maxArrayLength 4 gives chunks of 4, 4 and 2.
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        if (array.length <= maxArrayLength) {
            return new double[][]{array};
        }

        int arrayCount = array.length / maxArrayLength;
        final int restArrayLength = array.length % maxArrayLength;

        if (restArrayLength != 0) {
            arrayCount++;
        }

        final double[][] res = new double[arrayCount][];

        for (int i = 0, n = array.length / maxArrayLength; i < n; i++) {
            final double[] subArray = new double[maxArrayLength];
            arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);
            res[i] = subArray;
        }

        if (restArrayLength != 0) {
            final double[] subArray = new double[restArrayLength];
            arraycopy(array, (arrayCount - 1) * maxArrayLength, subArray, 0, restArrayLength);
            res[arrayCount - 1] = subArray;
        }

        return res;
    }

    /**
     * Ensures that array has a capacity sufficient to hold minCapacity elements.
     * If needed, allocates a new array with capacity for (3 * minCapacity / 2) + 1 elements.
     */
    public static double[] ensureCapacity(final double[] array, final int minCapacity) {
        // The same array is returned when it is already large enough. Otherwise a larger copy is
        // returned, and callers must switch to it.
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        if (array.length >= minCapacity) {
            return array;
        }
        // The new capacity is about 1.5 times the request, plus 1. For example, 10 gives 16. If
        // the multiplication overflows and the result drops below minCapacity, the requested size
        // is used as-is.
        int newCapacity = (minCapacity * 3) / 2 + 1;
        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }
        final double[] res = new double[newCapacity];
        arraycopy(array, 0, res, 0, array.length);
        return res;
    }

    /**
     * Returns the total number of elements stored in this two-dimensional arrays.
     * NOTE: Null sub-arrays are ignored.
     */
    public static int countElements(double[][] arrays) {
        if (arrays == null) {
            throw new IllegalArgumentException("arrays == null");
        }
        int res = 0;
        for (double[] array : arrays) {
            if (array != null) {
                res += array.length;
            }
        }
        return res;
    }

    /**
     * Returns a copy of the specified array
     */
    public static double[] copyOf(final double[] array) {
        // Reads array.length directly, so a null array throws NullPointerException.
        return copyOfRange(array, 0, array.length);
    }

    /**
     * Returns a copy of a range of the specified array.
     */
    public static double[] copyOfRange(final double[] array, final int pos, final int length) {
        return copyOfRange(array, pos, length, length);
    }

    /**
     * Returns a copy of a range of the specified array withe specified newCapacity for receiving array.
     */
    public static double[] copyOfRange(final double[] array, final int pos, final int length, final int newCapacity) {
        // Copies array[pos..pos+length) to the front of a new array of size newCapacity, and any
        // slots beyond length stay 0.0. A zero newCapacity returns the shared EMPTY_ARRAY.
        if (newCapacity == 0) {
            return EMPTY_ARRAY;
        }
        final double[] res = new double[newCapacity];
        arraycopy(array, pos, res, 0, length);
        return res;
    }

    /**
     * Uses {@link System#arraycopy(Object, int, Object, int, int)} for more than 10 elements,
     * a plain loop otherwise.
     */
    public static void arraycopy(final double[] src, final int srcPos, final double[] dest, final int destPos, final int length) {
        if (length > 10) {
            System.arraycopy(src, srcPos, dest, destPos, length);
        } else {
            // When src and dest are the same array and the target lies to the right, copying runs
            // backwards so that elements are not overwritten before they are read. For example,
            // shifting {a, b, c} right by one forwards would copy a into slot 1 and then that a
            // again into slot 2.
            if (src == dest && destPos > srcPos) {
                for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--) {
                    dest[j] = src[i];
                }
            } else {
                for (int i = srcPos, j = destPos, n = srcPos + length; i < n; i++, j++) {
                    dest[j] = src[i];
                }
            }
        }
    }

    /**
     * Remove multiple occurrences of elements from this array without duplication,
     * in order to do that the following conditions must be fulfilled:
     * <p/>
     * 1) The sortedArray must not be null.
     * 2) The sortedArray must be sorted in ascending or descending order.
     *
     * @return double array without duplicated elements.
     */
    public static double[] removeDuplicates(final double[] sortedArray) {

        if (sortedArray == null) {
            throw new IllegalArgumentException("sortedArray == null");
        }

        // no duplicates
        if (sortedArray.length <= 1) {
            return sortedArray;
        }

        // The sort direction is unknown until the first differing pair appears. determinationIndex
        // records where it was decided, for the error message.
        boolean ascending = true;
        int determinationIndex = -1;
        double lastValue = sortedArray[0];
        int size = 1;
        for (int i = 1; i < sortedArray.length; i++) {
            final double value = sortedArray[i];
            // Compaction happens in place: each new distinct value is written to slot size, which
            // never passes i. For example, {1, 1, 2, 3, 3} becomes {1, 2, 3, 3, 3} with size 3.
            if (value != lastValue) {
                if (determinationIndex == -1) {
                    ascending = value > lastValue;
                    determinationIndex = i;
                } else if ((ascending && value < lastValue) || (!ascending && value > lastValue)) {
                    throw new IllegalArgumentException("array is not sorted, " +
                        "array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1] + " " +
                        "array[" + determinationIndex + "] = " + sortedArray[determinationIndex] + " " +
                        "array[" + (i - 1) + "] = " + sortedArray[i - 1] + " " +
                        "array[" + i + "] = " + sortedArray[i]);
                }
                if (i != size) {
                    sortedArray[size] = value;
                }
                size++;
                lastValue = value;
            }
        }
        // The input array has been modified in place. It is returned itself only when no
        // duplicates were found; otherwise a trimmed copy of its first size elements is returned.
        if (sortedArray.length == size) {
            return sortedArray;
        }

        return resize(sortedArray, size);
    }

    public static void reverse(final double[] array) {
        // Swaps mirrored pairs from both ends toward the middle, and the middle element of an
        // odd-length array stays put. A null array throws NullPointerException.
        for (int i = 0, n = array.length / 2, j = array.length - 1; i < n; i++, j--) {
            final double temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }

    public static double percentile(double[] sorted, final int pos, final int length, final int percentile) {
        if (length == 0) {
            return Double.NaN;
        }
        // position relative to pos
        double percentilePos = ((double) percentile) / 100 * (length + 1);
        int intPos = (int) percentilePos;
        double dif = percentilePos - intPos;
        // Ranks below 1 clamp to the first value and ranks of length or more clamp to the last, so
        // the interpolation below never reads outside the range.
        if (intPos < 1) {
            return sorted[pos];
        } else if (intPos >= length) {
            return sorted[pos + length - 1];
        } else {
            double lower = sorted[pos + intPos - 1];
            double upper = sorted[pos + intPos];
            return lower + dif * (upper - lower);
        }
    }

    public static double median(double[] sorted, final int pos, final int length) {
        if (length == 0) {
            return Double.NaN;
        }
        // For an odd length, mid is the centre index. For an even length, the two centre values
        // are averaged; for example, length 4 at pos 0 averages sorted[1] and sorted[2]. The input
        // must already be sorted.
        int mid = pos + (length / 2);
        return length % 2 != 0 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2;
    }

    /**
     * Sample standard deviation, dividing by length - 1, around a mean the caller supplies. Fewer
     * than two values give NaN. For example, {2, 4} with mean 3 gives sqrt(2 / 1), about 1.414.
     */
    public static double stdev(final double[] array, final int pos, final int length, final double mean) {
        if (length < 2) {
            return Double.NaN;
        }
        double sum = 0;
        for (int i = pos, n = pos + length; i < n; i++) {
            final double diff = array[i] - mean;
            sum += diff * diff;
        }
        return Math.sqrt(sum / (length - 1));
    }
}
