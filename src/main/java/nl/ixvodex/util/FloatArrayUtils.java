/*
 * Static helpers for float arrays: comparing, searching, counting NaNs, replacing values, summary
 * statistics, interpolation, and copying, resizing, joining and splitting. Most sub-array methods
 * take an (array, pos, length) triple and validate it through checkArg first, then loop over the
 * indices pos up to pos + length. NaN gets special handling throughout, because NaN never compares
 * equal to anything, itself included. Several methods return the shared EMPTY_ARRAY, or the input
 * array itself, instead of a fresh copy, so callers must not assume the result is always a new
 * array. The class keeps no state besides that constant.
 */
package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Utilities for float arrays. Note that wherever a (sub-)array is used, this is used in the form: <pre>
 *
 *     f(array, pos, length)
 *
 * The sub-array used starts at position <code>pos</code> and has a length of <code>length</code>.</pre>
 * <p/> When <code>array</code> argument is <code>null</code>, most methods throw an IllegalArgumentException.
 * <p/> When <code>pos &lt; 0</code> or when <code>length &lt; 0</code> or when <code>pos + length &gt; array.length</code>,
 * most methods throw an IllegalArgumentException.
 */
public final class FloatArrayUtils {
    private FloatArrayUtils() {}

    /**
     * Zero-length instance shared by every method that returns an empty result; since it has no
     * elements, sharing it cannot leak writes between callers.
     */
    public static final float[] EMPTY_ARRAY = new float[0];

    /**
     * Two null outer arrays are equal, and one null is not. Each row is then compared with
     * Arrays.equals, which compares float bit patterns, so NaN rows match and 0.0f differs from
     * -0.0f; two null rows also match.
     */
    public static boolean equals(float[][] a, float[][] b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;

        for (int i = 0; i < a.length; i++)
            if (!Arrays.equals(a[i], b[i]))
                return false;

        return true;
    }

    public static boolean equals(
            float[] a, int aPos, int aLength, float[] b, int bPos, int bLength
    ) {
        // The null checks come before checkArg because checkArg rejects a null array; so two null
        // arrays compare equal whatever their positions and lengths.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;

        checkArg("a", a, aPos, aLength);
        checkArg("b", b, bPos, bLength);

        if (aLength != bLength) return false;
        // Shortcut for the same array and start: with equal lengths the ranges are identical, so
        // no element comparison is needed.
        if (a == b && aPos == bPos) return true;

        // Index i walks a and j walks b in step; each element pair is compared by
        // MathUtils.equals.
        for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++)
            if (!MathUtils.equals(a[i], b[j]))
                return false;

        return true;
    }

    public static boolean equals(
            float[] a, int aPos, int aLength, float[] b, int bPos, int bLength, float valueResolution
    ) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;

        checkArg("a", a, aPos, aLength);
        checkArg("b", b, bPos, bLength);

        if (aLength != bLength) return false;
        // Same shortcut as the exact variant; the same range is treated as equal without
        // consulting valueResolution.
        if (a == b && aPos == bPos) return true;

        // Each element pair goes to MathUtils.equals together with valueResolution.
        for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++)
            if (!MathUtils.equals(a[i], b[j], valueResolution))
                return false;

        return true;
    }

    public static boolean contains(float[] array, float value) {
        return indexOf(array, value) != -1;
    }

    public static boolean containsNaN(float[] array) {
        return indexOfNaN(array) != -1;
    }

    public static boolean containsNonNaN(float[] array) {
        return indexOfNonNaN(array) != -1;
    }

    public static boolean containsNonNaN(float[] array, int pos, int length) {
        return indexOfNonNaN(array, pos, length) != -1;
    }

    /**
     * Unlike most methods here, a null array yields false instead of an exception; both positive
     * and negative infinity count.
     */
    public static boolean containsInfinite(float[] array) {
        if (array == null) return false;

        for (float v : array)
            if (Float.isInfinite(v))
                return true;

        return false;
    }

    public static int indexOf(float[] array, float value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the absolute index of the first match within the sub-array, not an offset from pos,
     * or -1 when nothing matches.
     */
    public static int indexOf(float[] array, int pos, int length, float value) {
        checkArg("array", array, pos, length);

        // A NaN search value needs its own loop because array[i] == NaN is always false; the other
        // branch uses ==, so 0.0f and -0.0f match each other.
        if (Float.isNaN(value)) {
            for (int i = pos, n = pos + length; i < n; i++) {
                if (Float.isNaN(array[i])) {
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

        return -1;
    }

    public static int indexOfNaN(float[] array) {
        return indexOfNaN(array, 0, array.length);
    }

    public static int indexOfNaN(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        for (int i = pos, n = pos + length; i < n; i++)
            if (Float.isNaN(array[i]))
                return i;

        return -1;
    }

    public static boolean containsNaN(float[] array, int pos, int length) {
        return indexOfNaN(array, pos, length) != -1;
    }

    public static int countNaN(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        int res = 0;
        for (int i = pos, n = pos + length; i < n; i++)
            if (Float.isNaN(array[i]))
                res++;

        return res;
    }

    public static int countNonNaN(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        int res = 0;
        for (int i = pos, n = pos + length; i < n; i++)
            if (!Float.isNaN(array[i]))
                res++;

        return res;
    }

    public static int indexOfNonNaN(float[] array) {
        return indexOfNonNaN(array, 0, array.length);
    }

    public static int indexOfNonNaN(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        for (int i = pos, n = pos + length; i < n; i++)
            if (!Float.isNaN(array[i]))
                return i;

        return -1;
    }

    public static int countOfNonNaN(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        int res = 0;
        for (int i = pos, n = pos + length; i < n; i++)
            if (!Float.isNaN(array[i]))
                res++;

        return res;
    }


    /**
     * Expects sortedArray in ascending order. An empty array gives -1 and a single element gives 0
     * without searching.
     */
    public static int binarySearchClosest(float[] sortedArray, float value) {
        if (sortedArray.length == 0) return -1;
        if (sortedArray.length == 1) return 0;

        int res = Arrays.binarySearch(sortedArray, value);
        if (res >= 0)
            return res;

        // Arrays.binarySearch returns -(insertionPoint) - 1 for a miss. For {1, 4, 10} and value 6
        // it returns -3, which gives insertion point 2.
        res = -(res + 1); // Convert to insertion point
        // Values beyond either end clamp to the last or the first index.
        if (res == sortedArray.length) return sortedArray.length - 1;
        if (res == 0) return 0;

        final float low = sortedArray[res - 1];
        final float high = sortedArray[res];
        // Continuing the example, low = 4 and high = 10; 6 - 4 = 2 is less than 10 - 6 = 4, so
        // index 1 is returned. An exact tie picks the higher index res.
        return value - low < high - value ? res - 1 : res;
    }

    /**
     * Count the number of times a value occurs in a given float array.
     *
     * @param array Array
     * @param value Value to count
     * @return Number of occurrences
     */
    public static int count(float[] array, float value) {
        int res = 0;

        // NaN is counted with isNaN because v == NaN never holds.
        if (Float.isNaN(value)) {
            for (float v : array)
                if (Float.isNaN(v))
                    res++;
        } else {
            for (float v : array)
                if (v == value)
                    res++;
        }

        return res;
    }

    public static void reverseOrder(float[] array) {
        if (array == null) throw new IllegalArgumentException("array == null");
        // Arrays of length 0 or 1 are left alone. For other lengths the loop swaps the mirrored
        // pairs (i, lastIndex - i), and an odd middle element stays in place.
        if (array.length == 1) return;

        final int halfLength = array.length / 2;
        final int lastIndex = array.length - 1;
        for (int i = 0; i < halfLength; i++) {
            final float f1 = array[i];
            array[i] = array[lastIndex - i];
            array[lastIndex - i] = f1;
        }
    }

    public static void replace(float[] array, float oldValue, float newValue) {
        if (array == null) throw new IllegalArgumentException("array == null");

        // NaN cannot be found with ==, so this case goes to replaceNaN.
        if (Float.isNaN(oldValue)) {
            replaceNaN(array, newValue);
            return;
        }

        // Nothing would change, so the loop is skipped.
        if (oldValue == newValue) return;

        for (int i = 0; i < array.length; i++)
            if (array[i] == oldValue)
                array[i] = newValue;
    }

    public static void replaceNaN(float[] array, float newValue) {
        if (array == null) throw new IllegalArgumentException("array == null");

        // Returns early only when newValue has exactly the raw bits of Float.NaN; other NaN bit
        // patterns still go through the loop.
        if (Float.floatToRawIntBits(newValue) == Float.floatToRawIntBits(Float.NaN)) return;

        for (int i = 0; i < array.length; i++) {
            final float v = array[i];
            //noinspection FloatingPointEquality
            if (v != v)
                array[i] = newValue;
        }
    }

    /**
     * Fills each NaN in a with the value at the matching position in b, with i and j moving in
     * step. No arguments are checked, so a bad range shows up as an
     * ArrayIndexOutOfBoundsException.
     */
    public static void replaceNaN(float[] a, int aPos, float[] b, int bPos, int length) {
        for (int i = aPos, j = bPos, n = aPos + length; i < n; i++, j++) {
            final float v = a[i];
            //noinspection FloatingPointEquality
            if (v != v)
                a[i] = b[j];
        }
    }

    public static void replaceInfinity(float[] array, float newValue) {
        if (array == null) throw new IllegalArgumentException("array == null");

        // Both positive and negative infinity are replaced.
        for (int i = 0; i < array.length; i++)
            if (Float.isInfinite(array[i]))
                array[i] = newValue;
    }

    public static void replace(float[] array, int pos, int length, float[] oldValues, float newValue) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (oldValues == null) throw new IllegalArgumentException("oldValues == null");

        // Each element is looked up linearly in oldValues through contains, so the cost is length
        // times oldValues.length. A NaN in oldValues matches NaN elements, because indexOf handles
        // NaN.
        for (int i = pos, n = pos + length; i < n; i++) {
            if (FloatArrayUtils.contains(oldValues, array[i])) array[i] = newValue;
        }
    }

    public static void replace(float[] array, float minValue, float maxValue, float newValue) {
        // Both bounds are inclusive. NaN elements are never replaced, because every comparison
        // with NaN is false.
        for (int i = 0; i < array.length; i++)
            if (minValue <= array[i] && array[i] <= maxValue)
                array[i] = newValue;
    }

    public static float minSkipNaN(float[] array) {
        return minSkipNaN(array, 0, array.length);
    }

    /**
     * NaN elements are skipped because v < res is false for NaN. If nothing is lower than the
     * starting +Infinity, as with an empty range, all-NaN values or only +Infinity values, NaN is
     * returned.
     */
    public static float minSkipNaN(float[] array, final int pos, final int length) {
        float res = Float.POSITIVE_INFINITY;
        for (int i = pos, n = pos + length; i < n; i++) {
            final float v = array[i];
            if (v < res) res = v;
        }

        return res == Float.POSITIVE_INFINITY ? Float.NaN : res;
    }

    public static float maxSkipNaN(float[] array) {
        return maxSkipNaN(array, 0, array.length);
    }

    public static float maxSkipNaN(float[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);

        // The mirror of minSkipNaN: NaN fails v > res, and a result still at -Infinity, from an
        // empty, all-NaN or all -Infinity range, turns into NaN.
        float res = Float.NEGATIVE_INFINITY;
        for (int i = pos, n = pos + length; i < n; i++) {
            final float v = array[i];
            if (v > res) res = v;
        }

        return res == Float.NEGATIVE_INFINITY ? Float.NaN : res;
    }

    public static float sum(float[] array) {
        return sum(array, 0, array.length);
    }

    public static float sum(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        // Returns 0 for an empty range; otherwise the sum starts from the first element and NaN
        // propagates into the total.
        if (length == 0) return 0;
        float res = array[pos];

        for (int i = pos + 1, n = pos + length; i < n; i++) {
            res += array[i];
        }

        return res;
    }

    public static float sumSkipNaN(float[] array) {
        return sumSkipNaN(array, 0, array.length);
    }

    public static float sumSkipNaN(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        // An empty or all-NaN range gives 0, not NaN.
        if (length == 0) return 0;
        float res = 0.0f;

        for (int i = pos, n = pos + length; i < n; i++) {
            final float v = array[i];
            if (!Float.isNaN(v))
                res += array[i];
        }

        return res;
    }

    public static float mean(float[] array) {
        return mean(array, 0, array.length);
    }

    public static float mean(float[] array, int beginIndex, int length) {
        // Length 0 returns NaN before any argument check, so even a null array gives NaN here.
        // Other ranges are validated by sum, and a NaN element makes the mean NaN.
        if (length == 0) return Float.NaN;
        return sum(array, beginIndex, length) / length;
    }

    public static float meanSkipNaN(float[] array) {
        return meanSkipNaN(array, 0, array.length);
    }

    /**
     * Divides by the number of non-NaN values, not by length. For example, {2, NaN, 4} gives 6 / 2
     * = 3, and an all-NaN or empty range gives NaN.
     */
    public static float meanSkipNaN(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        float res = 0.0f;
        int count = 0;

        for (int i = pos, n = pos + length; i < n; i++) {
            final float v = array[i];
            if (!Float.isNaN(v)) {
                res += v;
                count++;
            }
        }

        if (count == 0)
            return Float.NaN;
        else
            return res / count;
    }

    /**
     * Checks for strictly increasing values: {1, 1, 2} fails here but passes isSortedAscending. A
     * NaN neighbour never triggers the return, since comparisons with NaN are false.
     */
    public static boolean isAscending(float[] array) {
        if (array.length <= 1)
            return true;

        float lastValue = array[0];
        for (int i = 1; i < array.length; i++) {
            float v = array[i];
            if (v <= lastValue) return false;
            lastValue = v;
        }

        return true;
    }

    /**
     * Non-strict: equal neighbours are allowed, and only a drop returns false.
     */
    public static boolean isSortedAscending(float[] array) {
        if (array.length <= 1)
            return true;

        float lastValue = array[0];
        for (int i = 1; i < array.length; i++) {
            float v = array[i];
            if (v < lastValue) return false;
            lastValue = v;
        }

        return true;
    }

    /**
     * Non-strict descending check: only a rise returns false.
     */
    public static boolean isSortedDescending(float[] array) {
        if (array.length <= 1)
            return true;

        float lastValue = array[0];
        for (int i = 1; i < array.length; i++) {
            float v = array[i];
            if (v > lastValue) return false;
            lastValue = v;
        }

        return true;
    }

    /**
     * Builds a new array in the order of indices; repeated indices repeat values, and an index
     * outside array throws ArrayIndexOutOfBoundsException.
     */
    public static float[] select(float[] array, int[] indices) {
        if (indices.length == 0) return EMPTY_ARRAY;

        float[] res = new float[indices.length];
        for (int i = 0; i < res.length; i++)
            res[i] = array[indices[i]];

        return res;
    }

    public static float[] remove(float[] array, int[] indices) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (indices == null) throw new IllegalArgumentException("indices == null");

        if (array.length == 0) return EMPTY_ARRAY;
        // With nothing to remove, the input array itself is returned, not a copy.
        if (indices.length == 0) return array;

        // Starts all zeros; createMarkedIndices sets -1 at each position to drop, and the loop
        // below keeps only the unmarked positions, in their original order.
        int[] markedIndices = new int[array.length];
        int numRemove = createMarkedIndices(indices, array.length, markedIndices);

        // For example, length 5 with indices {1, 3, 3, 9} marks 2 positions, so the result holds
        // elements 0, 2 and 4.
        float[] res = new float[array.length - numRemove];
        int count = 0;
        for (int i = 0, n = markedIndices.length; i < n; i++)
            if (markedIndices[i] != -1)
                res[count++] = array[i];

        return res;
    }

    /**
     * res must be zero-initialized and hold at least numRows entries. Indices out of range are
     * ignored, and a repeated index is counted once because its slot is already -1, so the return
     * value is the number of distinct valid indices.
     */
    private static int createMarkedIndices(int[] rowIndices, int numRows, int[] res) {
        int count = 0;
        for (int rowIndex : rowIndices) {
            if (rowIndex >= 0 && rowIndex <= numRows - 1 && res[rowIndex] != -1) {
                res[rowIndex] = -1;
                count++;
            }
        }

        return count;
    }

    public static long getInterpolatedValueY(float[] xs, long[] ys, float x) {
        if (xs == null) throw new IllegalArgumentException("xs == null");
        if (ys == null) throw new IllegalArgumentException("ys == null");

        if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");
        // The assert only runs when assertions are enabled; binarySearch needs ascending xs in any
        // case.
        assert isAscending(xs);

        int i = Arrays.binarySearch(xs, x);
        if (i >= 0) return ys[i];

        int insertionPoint = -(i + 1);
        // Outside the xs range the end y value is returned unchanged, with no linear extension.
        if (insertionPoint == 0) return ys[0];
        if (insertionPoint == xs.length) return ys[ys.length - 1];

        float x1 = xs[insertionPoint - 1];
        float x2 = xs[insertionPoint];
        double y1 = ys[insertionPoint - 1];
        double y2 = ys[insertionPoint];

        // The blend is done in double and then truncated toward zero by the cast. For example, xs
        // {0, 10}, ys {100, 200} and x = 2.5 give 100 + 0.25 * 100 = 125.
        return (long) (y1 + (x - x1) / (x2 - x1) * (y2 - y1));
    }

    public static float getInterpolatedValueY(float[] xs, float[] ys, float x) {
        return getInterpolatedValueY(xs, ys, x, true);
    }

    public static float getInterpolatedValueYWithNoCheck(float[] xs, float[] ys, float x) {
        // Skips the ascending assert and clamps on both sides to the end values instead of
        // returning NaN.
        return getInterpolatedValueY(xs, ys, x, true, true, true);
    }

    public static float getInterpolatedValueY(float[] xs, float[] ys, float x, boolean allowExtrapolation) {
        // Always runs the ascending assert; one flag controls extrapolation on both sides.
        return getInterpolatedValueY(xs, ys, x, false, allowExtrapolation, allowExtrapolation);
    }

    public static float getInterpolatedValueY(float[] xs, float[] ys, float x, boolean noCheckAscendingXsValues, boolean allowLowerExtrapolation, boolean allowUpperExtrapolation) {
        if (xs == null) throw new IllegalArgumentException("xs == null");
        if (ys == null) throw new IllegalArgumentException("ys == null");

        if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");
        if (!noCheckAscendingXsValues) assert isAscending(xs);

        // On an exact match the y at that index is returned. With repeated x values, binarySearch
        // may hit any one of them.
        int i = Arrays.binarySearch(xs, x);
        if (i >= 0) return ys[i];

        int insertionPoint = -(i + 1);

        // Below xs[0], "extrapolation" means returning ys[0]; when it is not allowed, NaN is
        // returned. The upper end mirrors this with the last y.
        if (insertionPoint == 0)
            return allowLowerExtrapolation ? ys[0] : Float.NaN;

        if (insertionPoint == xs.length)
            return allowUpperExtrapolation ? ys[ys.length - 1] : Float.NaN;

        float x1 = xs[insertionPoint - 1];
        float x2 = xs[insertionPoint];
        float y1 = ys[insertionPoint - 1];
        float y2 = ys[insertionPoint];

        // Linear interpolation between the two neighbouring points; for x halfway between x1 and
        // x2 the result is the mean of y1 and y2.
        return y1 + (x - x1) / (x2 - x1) * (y2 - y1);
    }

    /**
     * Walks the maximal runs of consecutive elements that range accepts, within the sub-array. The
     * code treats the FloatRange index results as absolute positions, with -1 meaning none found.
     */
    public static ArraySegmentIterator createRangeSegmentIterator(final float[] array, final int pos, final int length, final FloatRange range) {
        checkArg("array", array, pos, length);
        final int startPos = range.indexOfInRange(array, pos, length);
        if (startPos == -1) return ArraySegmentIterator.EMPTY;

        return new ArraySegmentIterator() {

            // currentPos is the start of the run last returned, or -1 once the runs are used up;
            // currentLength is that run's length and stays 0 until the first call.
            private int currentPos = startPos;
            private int currentLength = 0;

            public int next() {
                if (currentPos == -1)
                    return -1;

                // After the first call, the search for the next run starts just past the previous
                // one, and its length is what remains up to pos + length.
                if (currentLength != 0) {
                    currentPos = range.indexOfInRange(array, currentPos + currentLength, pos + length - currentPos - currentLength);
                    if (currentPos == -1) return -1;
                }

                int outOfRangePos = range.indexOfOutOfRange(array, currentPos, pos + length - currentPos);
                // No out-of-range element remains, so the run reaches the end of the sub-array.
                // currentPos becomes -1 so that the next call reports exhaustion, while length()
                // still gives this run's length.
                if (outOfRangePos == -1) {
                    currentLength = pos + length - currentPos;
                    int res = currentPos;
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

    public static Float[] box(float[] array) {
        if (array == null) throw new IllegalArgumentException("array == null");

        final Float[] res = new Float[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = new Float(array[i]);

        return res;
    }

    public static float[] unbox(Float[] array) {
        if (array == null)
            throw new IllegalArgumentException("array == null");

        float[] res = new float[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = array[i];

        return res;
    }

    public static float[] unbox(Float[] array, float nullValue) {
        if (array == null)
            throw new IllegalArgumentException("array == null");

        float[] res = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            Float value = array[i];
            // A null element becomes nullValue. The one-argument unbox has no such guard, so
            // auto-unboxing a null element there throws NullPointerException.
            res[i] = value == null ? nullValue : value;
        }
        return res;
    }

    public static String[] toStringArray(float[] array) {
        if (array == null)
            throw new IllegalArgumentException("array == null");

        String[] res = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = Float.toString(array[i]);
        }
        return res;
    }

    /**
     * Shared validator for the (array, pos, length) convention. Each message names the argument
     * and shows the offending numbers, and pos + length equal to array.length is allowed.
     */
    public static void checkArg(String arrayName, float[] array, int pos, int length) {
        if (array == null)
            throw new IllegalArgumentException(arrayName + " == null");
        if (pos < 0)
            throw new IllegalArgumentException(arrayName + " pos < 0 "+ pos + " < 0");
        if (length < 0)
            throw new IllegalArgumentException(arrayName + " length < 0 "+ length + " < 0");
        if (pos + length > array.length)
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
    }

    public static float[] resize(float[] array, int size) {
        if (array == null)
            throw new IllegalArgumentException("array == null");
        if (size < 0)
            throw new IllegalArgumentException("size < 0");

        // Size 0 gives the shared empty array, and an unchanged size returns the input itself.
        if (size == 0)
            return EMPTY_ARRAY;

        int oldSize = array.length;

        if (oldSize == size)
            return array;

        // Copies min(size, oldSize) elements, and new slots are 0.0f: resizing {1, 2, 3} to 5
        // gives {1, 2, 3, 0, 0}.
        float[] res = new float[size];
        int preservedSize = size < oldSize ? size : oldSize;
        if (preservedSize > 0)
            arraycopy(array, 0, res, 0, preservedSize);

        return res;
    }

    public static void copy(float[] src, float[] dest) {
        if (src == null)
            throw new IllegalArgumentException("src == null");

        if (dest == null)
            throw new IllegalArgumentException("dest == null");

        final int srcLength = src.length;
        final int dstLength = dest.length;
        if (srcLength != dstLength)
            throw new IllegalArgumentException("src.length != dst.length");

        arraycopy(src, 0, dest, 0, srcLength);
    }

    public static float[] join(float[] array1, float[] array2) {
        // Two nulls give null. A single null gives a clone of the other array, so the result is
        // never the caller's array.
        if (array1 == null && array2 == null) return null;

        if (array1 == null)
            return array2.clone();

        if (array2 == null)
            return array1.clone();

        float[] res = new float[array1.length + array2.length];

        arraycopy(array1, 0, res, 0, array1.length);
        arraycopy(array2, 0, res, array1.length, array2.length);

        return res;
    }

    public static float[] join(float[][] arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");

        // Sized up front by countElements, which skips null entries just as this loop does, so j
        // ends exactly at res.length.
        float[] res = new float[countElements(arrays)];
        int j = 0;

        for (float[] array : arrays)
            if (array != null) {
                arraycopy(array, 0, res, j, array.length);
                j += array.length;
            }

        return res;
    }

    public static float[][] split(float[] array, int maxArrayLength) {
        if (array == null)
            throw new IllegalArgumentException("array == null");

        // A short enough array comes back wrapped as the only element, without being copied.
        if (array.length <= maxArrayLength)
            return new float[][]{array};

        // Ceiling division: length 10 with maxArrayLength 4 gives 2 full chunks plus a rest of 2,
        // so 3 chunks of 4, 4 and 2.
        int arrayCount = array.length / maxArrayLength;
        int restArrayLength = array.length % maxArrayLength;
        if (restArrayLength != 0)
            arrayCount++;

        float[][] res = new float[arrayCount][];

        for (int i = 0, n = array.length / maxArrayLength; i < n; i++) {
            float[] subArray = new float[maxArrayLength];
            arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);
            res[i] = subArray;
        }

        if (restArrayLength != 0) {
            float[] subArray = new float[restArrayLength];
            // The remainder starts right after the full chunks, at (arrayCount - 1) *
            // maxArrayLength, which is 8 in the example.
            arraycopy(array, (arrayCount - 1) * maxArrayLength, subArray, 0, restArrayLength);
            res[arrayCount - 1] = subArray;
        }

        return res;
    }

    public static float[] ensureCapacity(float[] array, int minCapacity) {
        if (array == null)
            throw new IllegalArgumentException("array == null");

        if (array.length >= minCapacity)
            return array;

        // Grows by about 1.5 times so repeated small increases do not reallocate every time:
        // minCapacity 10 gives 16. If the multiplication overflows to a value below minCapacity,
        // minCapacity itself is used.
        int newCapacity = (minCapacity * 3) / 2 + 1;
        if (newCapacity < minCapacity) newCapacity = minCapacity;

        float[] res = new float[newCapacity];
        arraycopy(array, 0, res, 0, array.length);
        return res;
    }

    public static int countElements(float[][] arrays) {
        if (arrays == null)
            throw new IllegalArgumentException("arrays == null");

        int res = 0;
        for (float[] array : arrays)
            if (array != null)
                res += array.length;

        return res;
    }

    public static float[] copyOf(float[] array) {
        return copyOfRange(array, 0, array.length);
    }

    public static float[] copyOfRange(float[] array, int pos, int length) {
        return copyOfRange(array, pos, length, length);
    }

    /**
     * newCapacity must be at least length, and extra slots stay 0.0f. A newCapacity of 0 returns
     * the shared empty array without touching the source.
     */
    public static float[] copyOfRange(float[] array, int pos, int length, int newCapacity) {
        if (newCapacity == 0) return EMPTY_ARRAY;
        float[] res = new float[newCapacity];
        arraycopy(array, pos, res, 0, length);
        return res;
    }

    public static void arraycopy(float[] src, int srcPos, float[] dest, int destPos, int length) {
        // For more than 10 elements the work goes to System.arraycopy, which handles overlapping
        // ranges itself; shorter copies use the plain loops below.
        if (length > 10) {
            System.arraycopy(src, srcPos, dest, destPos, length);
            return;
        }

        // copy backwards when copying to a later position within the same array
        if (src == dest && destPos > srcPos) {
            // A forward loop would overwrite source elements before reading them: copying {1, 2,
            // 3, x} from 0 to 1 with length 3 would give {1, 1, 1, 1} instead of {1, 1, 2, 3}.
            for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--)
                dest[j] = src[i];
        } else {
            for (int i = srcPos, j = destPos, n = srcPos + length; i < n; i++, j++)
                dest[j] = src[i];
        }
    }

    public static void reverse(float[] array) {
        reverse(array, 0, array.length);
    }

    public static void reverse(float[] array, int pos, int length) {
        checkArg("array", array, pos, length);

        // i moves up from pos and j moves down from the last index, swapping length / 2 pairs; an
        // odd middle element is not moved.
        for (int i = pos, n = pos + length / 2, j = pos + length - 1; i < n; i++, j--) {
            float temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }

    /**
     * Expects sorted ascending values in the range. The 1-based rank is percentile / 100 * (length
     * + 1), and its fractional part blends two neighbours.
     */
    public static float percentile(float[] sorted, int pos, int length, int percentile) {
        if (length == 0) return Float.NaN;

        // For example, length 9 and percentile 25 give 2.5, so intPos = 2 and dif = 0.5, and the
        // result lies halfway between sorted[pos + 1] and sorted[pos + 2].
        double percentilePos = (double) percentile / 100D * (length + 1);
        int intPos = (int) percentilePos;
        double dif = percentilePos - intPos;

        // Ranks below 1 or at least length clamp to the first or the last element of the range.
        if (intPos < 1) return sorted[pos];
        if (intPos >= length) return sorted[pos + length - 1];
        float lower = sorted[pos + intPos - 1];
        float upper = sorted[pos + intPos];
        return (float) (lower + dif * (upper - lower));
    }

    public static float median(float[] sorted, int pos, int length) {
        if (length == 0) return Float.NaN;

        // For odd length, mid is the middle element: length 5 gives pos + 2. For even length, the
        // two middle elements are averaged: length 4 gives mid = pos + 2, which is averaged with
        // pos + 1.
        int mid = pos + (length / 2);
        if (length % 2 != 0) return sorted[mid];

        return ((sorted[mid - 1] + sorted[mid]) / 2.0f);
    }

    public static float stdevSkipNaN(float[] array, float mean) {
        return stdevSkipNaN(array, 0, array.length, mean);
    }

    /**
     * Sample standard deviation with divisor count - 1, using the caller's mean, over non-NaN
     * values only. At least two such values are needed, otherwise the result is NaN.
     */
    public static float stdevSkipNaN(float[] array, int pos, int length, float mean) {
        if (length == 0) return Float.NaN;

        double sum = 0.0;
        int count = 0;
        for (int i = pos, n = pos + length; i < n; i++) {
            final float v = array[i];
            if (Float.isNaN(v))
                continue;

            // Squares are summed in double. For example, {1, 3} with mean 2 gives sum 2, divided
            // by 1, so the result is sqrt(2), about 1.414.
            double diff = v - mean;
            sum += diff * diff;
            count++;
        }

        if (count < 2)
            return Float.NaN;
        else
            return (float) Math.sqrt(sum / (float) (count - 1));
    }

    public static float stdev(float[] array, float mean) {
        return stdev(array, 0, array.length, mean);
    }

    /**
     * Like stdevSkipNaN but over every element, so any NaN makes the result NaN. Fewer than two
     * elements give NaN, and no arguments are checked.
     */
    public static float stdev(float[] array, int pos, int length, float mean) {
        if (length < 2)
            return Float.NaN;

        double sum = 0.0;
        for (int i = pos, n = pos + length; i < n; i++) {
            double diff = array[i] - mean;
            sum += diff * diff;
        }

        return (float) Math.sqrt(sum / (float) (length - 1));
    }


}
