/*
 * Static helpers for int arrays and for sub-ranges given as pos and length. They cover linear and
 * binary search (with an optional hint and variants that compare absolute values), order checks,
 * in-place compaction, sorted merging, and growing, splitting and copying arrays. Most ranged
 * methods call checkArg first, so a bad range throws IllegalArgumentException before any element
 * is read. Several methods return the input array itself or the shared EMPTY_ARRAY when nothing
 * changes, so callers must not assume a fresh array. Copies go through the local arraycopy, and
 * merge sizes its result with countCommonValues before filling it.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import static nl.ixvodex.util.IllegalArgumentUtils.notNegative;
import static nl.ixvodex.util.IllegalArgumentUtils.notNull;

/** @noinspection ReuseOfLocalVariable */
@ParametersAreNonnullByDefault
public final class IntArrayUtils {
    /**
     * Shared zero-length result returned by select, merge, resize and copyOfRange; having no
     * elements, it cannot be altered through any caller.
     */
    public static final int[] EMPTY_ARRAY = {};

    private IntArrayUtils() {
    }

    /**
     * Two nulls count as equal and one null as unequal; both checks run before any range
     * validation. When a and b are the same array with the same start and equal lengths, the
     * ranges are equal without reading any element.
     */
    public static boolean equals(@Nullable final int[] a, final int aPos, final int aLength, @Nullable final int[] b, final int bPos, final int bLength) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;

        checkArg("a", a, aPos, aLength);
        checkArg("b", b, bPos, bLength);

        if (aLength != bLength)
            return false;

        if (a == b && aPos == bPos)
            return true;
        // i walks a's range and j follows in lockstep through b; n is the exclusive end of a's
        // range.
        for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++)
            if (a[i] != b[j])
                return false;

        return true;
    }

    /** @return the index of the first occurrence of the value, or -1 if the value can't be found */
    public static int indexOf(final int[] array, final int value) {
        // A null array fails on array.length with NullPointerException before checkArg can report
        // it.
        return indexOf(array, 0, array.length, value);
    }

    /** @return the index of the first occurrence of the value, or -1 if the value can't be found */
    public static int indexOf(final int[] array, final int pos, final int length, final int value) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos + length; i < n; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    /** @return the index of the last occurrence of the value, or -1 if the value can't be found */
    public static int lastIndexOf(final int[] array, final int pos, final int length, final int value) {
        // Scans backwards from the range's last index; with length 0 the loop never runs and -1
        // comes back.
        checkArg("array", array, pos, length);
        for (int i = pos + length - 1; i >= pos; i--)
            if (array[i] == value)
                return i;
        return -1;
    }

    /** @return for each value the index of its occurrence in the array, or -1 if the value can't be found */
    public static int[] indicesOf(final int[] array, final int[] values) {
        // Each value is searched from one past the previous match, so values listed in array order
        // resolve in one forward pass and repeated values map to successive occurrences. Example:
        // array {5,7,5} and values {5,5} give {0,2}.
        notNull("array", array);
        notNull("values", values);

        final int[] res = new int[values.length];

        int k = 0;
        for (int i = 0; i < res.length; i++) {
            if (k != -1)
                k = indexOf(array, k, array.length - k, values[i]);
            // A miss from k onward, or a previous miss, falls back to a search of the whole array.
            // Example: array {5,7} and values {7,5}: 7 is at 1, the search from 2 finds nothing,
            // and the full search gives 0.
            if (k == -1)
                k = indexOf(array, values[i]);
            res[i] = k;
            if (k != -1)
                k++;
        }

        return res;
    }

    /**
     * Returns the same encoding as the plain binarySearch, an index or -(insertion point)-1. It
     * first tries the hint index and one neighbour, which gives a quick answer when successive
     * keys land close together. The hint may be a previous result in either encoding.
     */
    public static int binarySearch(final int[] sortedArray, final int pos, final int length, final int key, final int hint) {
        // An empty range has no element to try the hint on.
        if (length == 0)
            return binarySearch(sortedArray, pos, length, key);
        int hintIndex = hint;
        if (hintIndex < 0) {
            hintIndex = -(hintIndex + 1); //Convert inverted insertion pointer to normal notation
        }
        final int n = pos + length;
        // Clamps the hint into [pos, n-1] so a stale or out-of-range hint still names a real
        // element of the range.
        if (hintIndex < pos) {
            hintIndex = pos;
        }
        if (hintIndex >= n) {
            hintIndex = n - 1;
        }
        final long hintKey = sortedArray[hintIndex];
        if (hintKey == key)
            return hintIndex;
        // If the element just before the hint is below key, key belongs at the hint. Example:
        // range {10,20,30}, hint 2, key 25: 20 < 25, so the result is -3, insertion point 2.
        if (key < hintKey) {
            if (hintIndex == pos) {
                //Hit lower end
                return -hintIndex - 1;
            }
            final int low = hintIndex - 1;
            final long lowVal = sortedArray[low];
            if (lowVal == key)
                return low;
            if (key > lowVal) {
                //Insert at hint
                return -hintIndex - 1;
            }
        } else if (key > hintKey) {
            final int high = hintIndex + 1;
            if (high == n) {
                //Hit higher end
                return -high - 1;
            }
            final long highVal = sortedArray[high];
            if (highVal == key)
                return high;
            if (key < highVal) {
                //Insert at high
                return -high - 1;
            }
        }
        // The neighbour did not bracket key, so the whole range is searched.
        return binarySearch(sortedArray, pos, length, key);
    }

    /**
     * Returns an absolute array index, not one relative to pos. If key is absent the insertion
     * point lies in [pos, pos+length]. With duplicates, any matching index may be returned.
     * Example: {10,20,30}, key 25 ends with low = 2 and returns -3.
     */
    public static int binarySearch(final int[] sortedArray, final int pos, final int length, final int key) {
        checkArg("sortedArray", sortedArray, pos, length);

        int low = pos;
        int high = pos + length - 1;

        while (low <= high) {
            // The unsigned shift keeps mid correct even when low + high exceeds Integer.MAX_VALUE.
            final int mid = (low + high) >>> 1;
            final int midVal = sortedArray[mid];

            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }


    /**
     * Same hint logic as binarySearch, but for ranges ordered by absolute value: each element is
     * compared through Math.abs while key is used as given.
     */
    public static int binarySearchIgnoreSign(final int[] sortedArray, final int pos, final int length, final int key, final int hint) {
        // An empty range has no element to try the hint on.
        if (length == 0)
            return binarySearchIgnoreSign(sortedArray, pos, length, key);
        int hintIndex = hint;
        if (hintIndex < 0) {
            hintIndex = -(hintIndex + 1); //Convert inverted insertion pointer to normal notation
        }
        final int n = pos + length;
        if (hintIndex < pos) {
            hintIndex = pos;
        }
        if (hintIndex >= n) {
            hintIndex = n - 1;
        }
        final long hintKey = Math.abs(sortedArray[hintIndex]);
        if (hintKey == key)
            return hintIndex;
        if (key < hintKey) {
            if (hintIndex == pos) {
                //Hit lower end
                return -hintIndex - 1;
            }
            final int low = hintIndex - 1;
            final long lowVal = Math.abs(sortedArray[low]);
            if (lowVal == key)
                return low;
            if (key > lowVal) {
                //Insert at hint
                return -hintIndex - 1;
            }
        } else if (key > hintKey) {
            final int high = hintIndex + 1;
            if (high == n) {
                //Hit higher end
                return -high - 1;
            }
            final long highVal = Math.abs(sortedArray[high]);
            if (highVal == key)
                return high;
            if (key < highVal) {
                //Insert at high
                return -high - 1;
            }
        }
        return binarySearchIgnoreSign(sortedArray, pos, length, key);
    }

    /**
     * Binary search on magnitudes. Example: {-3,5,-8} with key 8 finds index 2, and key 4 returns
     * -2.
     */
    public static int binarySearchIgnoreSign(final int[] sortedArray, final int pos, final int length, final int key) {
        checkArg("sortedArray", sortedArray, pos, length);

        int low = pos;
        int high = pos + length - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final int midVal = Math.abs(sortedArray[mid]);

            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }

    public static int sum(final int[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Sums from the first element of the range; int overflow wraps silently and an empty range
     * gives 0.
     */
    public static int sum(final int[] array, final int pos, final int length) {
        checkArg("array", array, pos, length);
        if (length == 0)
            return 0;
        int res = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; i++)
            res += array[i];
        return res;
    }

    public static boolean isAscending(final int[] array) {
        return isAscending(array, 0, array.length);
    }

    /**
     * Checks for a strictly increasing range, so equal neighbours fail: {1,2,2} gives false, while
     * length 0 or 1 gives true.
     */
    public static boolean isAscending(final int[] array, final int start, final int length) {
        checkArg("array", array, start, length);
        if (length <= 1)
            return true;
        int lastValue = array[start];
        for (int i = start + 1, n = start + length; i < n; i++) {
            final int v = array[i];
            if (v <= lastValue)
                return false;
            lastValue = v;
        }
        return true;
    }

    public static boolean isAscendingIgnoreSign(final int[] array) {
        return isAscendingIgnoreSign(array, 0, array.length);
    }

    /**
     * Strict increase of absolute values: {1,-2,3} passes, {2,-2} fails.
     */
    public static boolean isAscendingIgnoreSign(final int[] array, final int start, final int length) {
        checkArg("array", array, start, length);
        if (length <= 1)
            return true;
        int lastValue = Math.abs(array[start]);
        for (int i = start + 1, n = start + length; i < n; i++) {
            final int v = Math.abs(array[i]);
            if (v <= lastValue)
                return false;
            lastValue = v;
        }
        return true;
    }

    public static boolean isSorted(final int[] array) {
        return isSorted(array, 0, array.length);
    }

    /**
     * Non-decreasing check, unlike isAscending, so {1,2,2} gives true.
     */
    public static boolean isSorted(final int[] array, final int start, final int length) {
        checkArg("array", array, start, length);
        if (length <= 1)
            return true;
        int lastValue = array[start];
        for (int i = start + 1, n = start + length; i < n; i++) {
            final int v = array[i];
            if (v < lastValue)
                return false;
            lastValue = v;
        }
        return true;
    }

    /**
     * Gathers array[indices[i]] in order; an index outside array throws
     * ArrayIndexOutOfBoundsException and repeated indices repeat values.
     */
    public static int[] select(final int[] array, final int[] indices) {
        notNull("array", array);
        notNull("indices", indices);

        if (indices.length == 0)
            return EMPTY_ARRAY;
        final int[] res = new int[indices.length];
        for (int i = 0; i < res.length; i++)
            res[i] = array[indices[i]];
        return res;
    }

    public static void increment(final int[] array, final int value) {
        notNull("array", array);
        increment(array, 0, array.length, value);
    }

    /**
     * Adds value to each element of the range in place, with int overflow wrapping; a value of 0
     * returns at once and leaves the array untouched.
     */
    public static void increment(final int[] array, final int pos, final int length, final int value) {
        notNull("array", array);
        if (value == 0)
            return;
        for (int i = pos, n = pos + length; i < n; i++)
            array[i] += value;
    }

    /**
     * Compacts the distinct values of an ascending or descending array to its front, in place. It
     * returns the same array when no duplicate was found, otherwise a resized copy, and the
     * input's tail keeps stale values. Example: {1,1,2,3,3} becomes {1,2,3,3,3} and {1,2,3} is
     * returned.
     */
    public static int[] removeDuplicates(final int[] sortedArray) {
        notNull("sortedArray", sortedArray);

        if (sortedArray.length <= 1)
            return sortedArray;
        // Stays -1 until the first pair of differing values fixes the direction; that index and
        // the one before it are quoted in the error message.
        int determinationIndex = -1;
        boolean ascending = true;
        int lastValue = sortedArray[0];
        int size = 1;
        for (int i = 1; i < sortedArray.length; i++) {
            final int value = sortedArray[i];
            if (value == lastValue)
                continue;
            if (determinationIndex == -1) {
                ascending = value > lastValue;
                determinationIndex = i;
            } else if (ascending && value < lastValue || !ascending && value > lastValue)
                throw new IllegalArgumentException("array is not sorted, "
                        + " array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1]
                        + " array[" + (determinationIndex) + "] = " + sortedArray[determinationIndex]
                        + " array[" + (i - 1) + "] = " + sortedArray[i - 1]
                        + " array[" + i + "] = " + sortedArray[i]);

            // Until the first duplicate, i equals size, so the write is skipped; afterwards each
            // new value moves down to slot size.
            if (i != size)
                sortedArray[size] = value;
            size++;
            lastValue = value;
        }
        if (sortedArray.length == size)
            return sortedArray;

        return resize(sortedArray, size);
    }

    /**
     * Drops every element equal to v by compacting in place. Example: {4,0,5,0} with v = 0 leaves
     * the input as {4,5,5,0} and returns {4,5}; with no match the input itself comes back.
     */
    public static int[] removeAll(final int[] array, final int v) {
        notNull("array", array);
        if (array.length == 0)
            return array;
        int size = 0;
        for (int i = 0; i < array.length; i++) {
            final int value = array[i];
            if (value == v)
                continue;
            if (i != size)
                array[size] = value;
            size++;
        }
        if (array.length == size)
            return array;
        return resize(array, size);
    }

    /**
     * Uses the same direction rule as removeDuplicates, but returns true at the first equal
     * adjacent pair, before any later order change is examined. Example: {3,3,1,5} gives true.
     */
    public static boolean containsDuplicates(final int[] sortedArray) {
        notNull("sortedArray", sortedArray);

        if (sortedArray.length <= 1)
            return false;
        int determinationIndex = -1;
        boolean ascending = true;
        int lastValue = sortedArray[0];
        for (int i = 1; i < sortedArray.length; i++) {
            final int value = sortedArray[i];
            if (value == lastValue)
                return true;
            if (determinationIndex == -1) {
                ascending = value > lastValue;
                determinationIndex = i;
            } else if (ascending && value < lastValue || !ascending && value > lastValue)
                throw new IllegalArgumentException("array is not sorted,"
                        + " array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1]
                        + " array[" + (determinationIndex) + "] = " + sortedArray[determinationIndex]
                        + " array[" + (i - 1) + "] = " + sortedArray[i - 1]
                        + " array[" + i + "] = " + sortedArray[i]);
            lastValue = value;
        }
        return false;
    }

    public static boolean contains(final int[] array, final int value) {
        return indexOf(array, value) != -1;
    }

    /**
     * Returns the index of the element nearest to value; on a tie the higher index wins. Example:
     * {10,20} gives 1 for 15 and 0 for 14. An empty array gives -1, and a single element gives 0
     * without comparing. The sortedness assert runs only when assertions are enabled.
     */
    public static int binarySearchClosest(final int[] sortedArray, final int value) {
        if (sortedArray.length == 0)
            return -1;
        if (sortedArray.length == 1)
            return 0;
        assert isSorted(sortedArray);

        int res = Arrays.binarySearch(sortedArray, value);
        if (res >= 0)
            return res;
        // Turns the negative result into the insertion point, which the two following checks clamp
        // to the ends.
        res = -(res + 1);
        if (res == sortedArray.length)
            return sortedArray.length - 1;
        if (res == 0)
            return 0;

        final int low = sortedArray[res - 1];
        final int high = sortedArray[res];
        if (value - low < high - value)
            return res - 1;
        else
            return res;
    }

    /**
     * An empty array gives Integer.MAX_VALUE.
     */
    public static int min(final int[] array) {
        notNull("array", array);
        if (array.length == 0)
            return Integer.MAX_VALUE;
        int res = array[0];
        for (int i = 1; i < array.length; i++) {
            final int v = array[i];
            if (v < res)
                res = v;
        }
        return res;
    }

    public static int min(final int[] array, final int missingValue) {
        return min(array, 0, array.length, missingValue);
    }

    /**
     * Skips entries equal to missingValue. Because Integer.MAX_VALUE also marks that nothing was
     * found, a range whose smallest kept value is Integer.MAX_VALUE yields missingValue too, as
     * does an empty range.
     */
    public static int min(final int[] array, final int pos, final int length, final int missingValue) {
        notNull("array", array);
        checkArg("array", array, pos, length);
        int res = Integer.MAX_VALUE;
        for (int i = pos, n = pos + length; i < n; i++) {
            final int v = array[i];
            if (v != missingValue && v < res)
                res = v;
        }
        if (res == Integer.MAX_VALUE)
            return missingValue;
        return res;
    }

    public static int max(final int[] array) {
        return max(array, 0, array.length);
    }

    /**
     * An empty range gives Integer.MIN_VALUE; otherwise the result starts from the first element.
     */
    public static int max(final int[] array, final int pos, final int length) {
        if (length == 0)
            return Integer.MIN_VALUE;
        int res = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; i++) {
            final int v = array[i];
            if (v > res)
                res = v;
        }
        return res;
    }

    public static int count(final int[] array, final int value) {
        int res = 0;
        for (final int v : array)
            if (v == value)
                res++;
        return res;
    }

    public static int[] create(final int firstValue, final int lastValue) {
        return create(firstValue, lastValue, 1);
    }

    /**
     * The count truncates, so lastValue is included only when it is reachable in whole steps.
     * Example: create(2,9,3) makes (7/3)+1 = 3 values {2,5,8}, and create(5,1,-2) makes {5,3,1}.
     */
    public static int[] create(final int firstValue, final int lastValue, final int step) {
        final int count = ((lastValue - firstValue) / step) + 1;
        final int[] res = new int[count];
        // For a 0-based unit step each slot simply holds its own index.
        if (step == 1 && firstValue == 0) {
            for (int i = 0; i < res.length; i++)
                res[i] = i;
        } else {
            for (int i = 0, k = firstValue; i < res.length; i++, k += step)
                res[i] = k;
        }
        return res;
    }

    public static int[] merge(final int[] sortedA, final int[] sortedB) {
        return merge(sortedA, 0, sortedA.length, sortedB, 0, sortedB.length);
    }

    /**
     * Produces a sorted result in which a value standing at both heads at once is written once,
     * while repeats inside one input are kept. Example: {1,3,5} and {3,4} give {1,3,4,5}, and
     * {1,1} and {2} give {1,1,2}. When one range is empty and the other covers its whole array,
     * that array itself is returned.
     */
    public static int[] merge(final int[] sortedA, final int aPos, final int aLength, final int[] sortedB, final int bPos, final int bLength) {
        checkArg("a", sortedA, aPos, aLength);
        checkArg("b", sortedB, bPos, bLength);

        if (aLength == 0 && bLength == 0)
            return EMPTY_ARRAY;
        if (aLength == 0) {
            if (bPos == 0 && bLength == sortedB.length)
                return sortedB;
            else {
                final int[] res = new int[bLength];
                arraycopy(sortedB, bPos, res, 0, bLength);
                return res;
            }
        }
        if (bLength == 0) {
            if (aPos == 0 && aLength == sortedA.length)
                return sortedA;
            else {
                final int[] res = new int[aLength];
                arraycopy(sortedA, aPos, res, 0, aLength);
                return res;
            }
        }

        final int count = countCommonValues(sortedA, aPos, aLength, sortedB, bPos, bLength);
        final int[] res = new int[count];

        int a = sortedA[aPos];
        int b = sortedB[bPos];
        int k = 0;
        // a and b hold the current heads; each iteration writes the smaller one, and equal heads
        // are written once with both sides advanced. An exhausted side's head becomes
        // Integer.MAX_VALUE so the other side always wins.
        for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; k++) {
            final boolean incI = a <= b;
            final boolean incJ = b <= a;
            res[k] = incI ? a : b;
            if (incI)
                a = i < n ? sortedA[i++] : Integer.MAX_VALUE;
            if (incJ)
                b = j < m ? sortedB[j++] : Integer.MAX_VALUE;
        }
        // write the values still pending after both inputs are consumed
        if (k != count)
            res[k++] = a < b ? a : b;
        // A second slot exists only when countCommonValues counted the final two heads as distinct
        // real values.
        if (k != count)
            res[k] = a > b ? a : b;

        return res;
    }

    /**
     * Counts the slots merge will write by repeating its walk without storing anything; it starts
     * at 1 for the pending head. It must stay step for step in line with merge's loop, or merge's
     * result array would be sized wrong.
     */
    private static int countCommonValues(final int[] sortedA, final int aPos, final int aLength, final int[] sortedB, final int bPos, final int bLength) {
        int res = 1;

        int a = sortedA[aPos];
        int b = sortedB[bPos];
        for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; res++) {
            final boolean incI = a <= b;
            final boolean incJ = b <= a;
            if (incI)
                a = i < n ? sortedA[i++] : Integer.MAX_VALUE;
            if (incJ)
                b = j < m ? sortedB[j++] : Integer.MAX_VALUE;
        }
        // The last pending pair adds one more slot only when it holds two different real values. A
        // head is real while it holds its input's last value; an exhausted head's Integer.MAX_VALUE
        // equals that value only when the other head is Integer.MAX_VALUE too.
        if (a != b && a == sortedA[aPos + aLength - 1] && b == sortedB[bPos + bLength - 1])
            res++;

        return res;
    }

    public static Integer[] box(final int[] array) {
        final Integer[] res = new Integer[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = array[i];
        return res;
    }

    /**
     * Auto-unboxing a null element throws NullPointerException; the overload below substitutes
     * nullValue instead.
     */
    public static int[] unbox(final Integer[] array) {
        final int[] res = new int[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = array[i];
        return res;
    }

    public static int[] unbox(final Integer[] array, final int nullValue) {
        final int[] res = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            final Integer value = array[i];
            res[i] = value == null ? nullValue : value;
        }
        return res;
    }

    public static String[] toStringArray(final int[] array) {
        notNull("array", array);

        final String[] res = new String[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = TextUtils.toString(array[i]);
        return res;
    }

    /**
     * pos may equal array.length when length is 0, so an empty range at the end is accepted.
     * Example: with length 5, pos 3 and length 2 pass while length 3 throws. A null array fails on
     * array.length with NullPointerException.
     */
    public static void checkArg(final String arrayName, final int[] array, final int pos, final int length) {
        notNull("arrayName", arrayName);
        if (pos < 0)
            throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
        if (length < 0)
            throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
        if (pos + length > array.length)
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
    }

    /**
     * Growing zero-fills the new tail and shrinking truncates. Example: {1,2,3} resized to 5 gives
     * {1,2,3,0,0}. Size 0 gives EMPTY_ARRAY and an unchanged size gives the input itself.
     */
    public static int[] resize(final int[] array, final int size) {
        notNull("array", array);
        notNegative("size", size);
        if (size == 0)
            return EMPTY_ARRAY;

        final int oldSize = array.length;
        if (oldSize == size)
            return array;

        final int[] res = new int[size];
        final int preservedSize = size < oldSize ? size : oldSize;
        if (preservedSize > 0)
            arraycopy(array, 0, res, 0, preservedSize);
        return res;
    }

    public static void copy(final int[] src, final int[] dest) {
        notNull("src", src);
        notNull("dest", dest);
        final int srcLength = src.length;
        final int dstLength = dest.length;
        if (srcLength != dstLength)
            throw new IllegalArgumentException("src.length != dst.length");

        arraycopy(src, 0, dest, 0, srcLength);
    }

    /**
     * Both null gives null; when only one is null a clone of the other is returned, so the result
     * never aliases an input.
     */
    public static int[] join(@Nullable final int[] array1, @Nullable final int[] array2) {
        if (array1 == null && array2 == null)
            return null;
        if (array1 == null)
            return array2.clone();
        if (array2 == null)
            return array1.clone();

        final int[] res = new int[array1.length + array2.length];
        arraycopy(array1, 0, res, 0, array1.length);
        arraycopy(array2, 0, res, array1.length, array2.length);
        return res;
    }

    /**
     * Null entries are skipped, both here and in countElements, which sizes the result.
     */
    public static int[] join(final int[][] arrays) {
        notNull("arrays", arrays);

        final int[] res = new int[countElements(arrays)];
        int j = 0;
        for (final int[] array : arrays) {
            if (array != null) {
                arraycopy(array, 0, res, j, array.length);
                j += array.length;
            }
        }
        return res;
    }

    /**
     * An array that already fits is wrapped as-is, not copied. Otherwise it is cut into full
     * chunks plus one shorter chunk for the remainder. Example: length 10 with maxArrayLength 4
     * gives chunks of 4, 4 and 2.
     */
    public static int[][] split(final int[] array, final int maxArrayLength) {
        notNull("array", array);
        if (array.length <= maxArrayLength)
            return new int[][]{array};

        int arrayCount = array.length / maxArrayLength;
        final int restArrayLength = array.length % maxArrayLength;
        if (restArrayLength != 0)
            arrayCount++;

        final int[][] res = new int[arrayCount][];

        for (int i = 0; i < (array.length / maxArrayLength); i++) {
            final int[] subArray = new int[maxArrayLength];
            arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);
            res[i] = subArray;
        }

        if (restArrayLength != 0) {
            final int[] subArray = new int[restArrayLength];
            arraycopy(array, (arrayCount - 1) * maxArrayLength, subArray, 0, restArrayLength);
            res[arrayCount - 1] = subArray;
        }

        return res;
    }

    public static int[] ensureCapacity(final int[] array, final int minCapacity) {
        return ensureCapacity(array, minCapacity, 0);
    }

    public static int[] ensureCapacity(final int[] array, final int minCapacity, final int initialValue) {
        notNull("array", array);
        if (array.length >= minCapacity)
            return array;
        // Grows from minCapacity, not from the current length. Example: minCapacity 10 gives 16.
        int newCapacity = (minCapacity * 3) / 2 + 1;
        // If minCapacity * 3 overflows and the result drops below minCapacity, exactly minCapacity
        // is used.
        if (newCapacity < minCapacity)
            newCapacity = minCapacity;
        final int[] res = new int[newCapacity];
        arraycopy(array, 0, res, 0, array.length);
        // new int[] is already zero-filled, so only a nonzero initialValue needs writing, and only
        // into the slots past the old length.
        if (initialValue != 0)
            Arrays.fill(res, array.length, res.length, initialValue);
        return res;
    }

    public static int countElements(final int[][] arrays) {
        notNull("arrays", arrays);
        int res = 0;
        for (final int[] array : arrays)
            if (array != null)
                res += array.length;
        return res;
    }

    public static int[] copyOf(final int[] array) {
        return copyOfRange(array, 0, array.length);
    }

    public static int[] copyOfRange(final int[] array, final int pos, final int length) {
        return copyOfRange(array, pos, length, length);
    }

    /**
     * Copies length elements from pos into a new array of newCapacity slots, with zeros after
     * them; a newCapacity of 0 returns EMPTY_ARRAY without copying.
     */
    public static int[] copyOfRange(final int[] array, final int pos, final int length, final int newCapacity) {
        if (newCapacity == 0)
            return EMPTY_ARRAY;
        final int[] res = new int[newCapacity];
        arraycopy(array, pos, res, 0, length);
        return res;
    }

    public static void arraycopy(final int[] src, final int srcPos, final int[] dest, final int destPos, final int length) {
        // Lengths over 20 go to System.arraycopy; shorter copies use a plain loop.
        if (length > 20) {
            System.arraycopy(src, srcPos, dest, destPos, length);
            return;
        }

        // When copying within one array to a later position, the loop runs backwards so
        // overlapping elements are read before being overwritten. Example: {1,2,3,0} copied from 0
        // to 1 with length 3 gives {1,1,2,3}, whereas a forward loop would give {1,1,1,1}.
        if (src == dest && destPos > srcPos)
            for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; ) {
                dest[j--] = src[i--];
            }
        else
            for (int i = srcPos, j = destPos, n = srcPos + length; i < n; ) {
                dest[j++] = src[i++];
            }
    }

    /**
     * Swaps pairs from both ends toward the middle; n = length / 2, so the middle element of an
     * odd-length array stays in place.
     */
    public static void reverse(final int[] array) {
        for (int i = 0, n = array.length / 2, j = array.length - 1; i < n; i++, j--) {
            final int temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }


}
