package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Static helper methods for long[] arrays.
 */
public final class LongArrayUtils {

    public static final long[] EMPTY_ARRAY = new long[0];

    private LongArrayUtils() {
    }

    /**
     * Returns true if the specified arrays are equal to one another.
     * <p>Two arrays are considered equal if the number of elements contained in both arrays is the same
     * and all their corresponding elements are equal. Two <code>null</code> arrays are also considered
     * equal.
     *
     * @param a the first array
     * @param aPos the position of the first element of the first array
     * @param aLength the number of elements in the first array
     * @param b the second array
     * @param bPos the position of the first element of the second array
     * @param bLength the number of elements in the second array
     * @return true if the specified arrays are equal, false otherwise
     * @throws IllegalArgumentException if `pos` or `length` parameters are inappropriate
     */
    @SuppressWarnings("ArrayEquality")
    public static boolean equals(long[] a, int aPos, int aLength, long[] b, int bPos, int bLength) {
        // The null checks come before range validation, so two nulls compare equal whatever
        // positions and lengths are given.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        checkArg("a", a, aPos, aLength);
        checkArg("b", b, bPos, bLength);
        // Lengths are compared only after both ranges are validated, so an invalid range throws
        // even when the lengths differ.
        if (aLength != bLength) return false;
        if (a == b && aPos == bPos) return true; // optimization

        for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++) {
            if (a[i] != b[j]) return false;
        }
        return true;
    }

    /**
     * Returns the index of the specified value in the specified array, or -1 if the value is not found.
     *
     * @param array the array in which to search for the value
     * @param value the value to search for
     * @return the index of the value, or -1 if not found
     * @throws NullPointerException if array is <code>null</code>
     */
    public static int indexOf(long[] array, long value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index of the specified value in the specified array, or -1 if the value is not found.
     *
     * @param array  the array in which to search for the value
     * @param pos    the position of the first element in the array
     * @param length the number of elements in the array
     * @param value  the value to search for
     * @return the index of the value, or -1 if not found
     * @throws IllegalArgumentException if array is <code>null</code> or <code>pos</code> or <code>length</code> are inappropriate
     */
    public static int indexOf(long[] array, int pos, int length, long value) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos+length; i < n; i++) {
            if (array[i] == value) return i;
        }
        return -1;
    }

    /**
     * Returns the last index of <code>value</code> in <code>array</code> or <code>-1</code> if not found.
     *
     * @param array the array to search the value in
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @param value the value to search for
     * @return the last index of the value found in the specified array; <code>-1</code> if not found.
     * @throws IllegalArgumentException if the specified array is <code>null</code>, <code>pos</code> < 0 or <code>pos</code> + <code>length</code> > <code>array.length</code>
     */
    public static int lastIndexOf(long[] array, int pos, int length, long value) {
        checkArg("array", array, pos, length);
        for (int i = pos+length-1; i >= pos; i--) {
            if (array[i] == value) return i;
        }
        return -1;
    }

    /**
     * Returns for every element of <code>values</code> its index in <code>array</code>, or -1 if not found.
     * The search for each value starts just after the index found for the previous value.
     *
     * @param array the array to search in
     * @param values the values to search for
     * @return the indices of the values
     * @throws IllegalArgumentException if <code>array</code> or <code>values</code> is <code>null</code>
     */
    public static int[] indicesOf(long[] array, long[] values) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (values == null) throw new IllegalArgumentException("values == null");
        final int[] res = new int[values.length];
        int k = 0;
        for (int i = 0; i < res.length; i++) {
            // Each search first continues just past the previous match and falls back to a search
            // of the whole array only on a miss. This makes repeated values map to successive
            // occurrences. Example: array {5,7,5} with values {5,5} gives {0,2}. A miss resets k
            // to -1, so the next value starts a full search.
            if (k != -1) k = indexOf(array, k, array.length - k, values[i]);
            // Once k is -1, every later value also starts with a full search from index 0.
            if (k == -1) k = indexOf(array, values[i]);
            res[i] = k;
            if (k != -1) k++;
        }
        return res;
    }

    /**
     * Searches the specified array for the specified object using the binary search algorithm in an optimized manner.
     * The array must be sorted in ascending order into ascending order
     * (as by the {@link java.util.Arrays#sort(long[])} method) prior to making this call.
     * <p>This method may be used instead of {@link #binarySearch(long[], int, int, long)}
     * if {@link #binarySearchClosest(long[], int, int, long)} or {@link #binarySearch(long[], int, int, long, int)}
     * had been called for same arguments.
     *
     * @param sortedArray the array to search in. The array has to be sorted in an ascending order, otherwise results are undefined.
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @param key the value to be searched
     * @param hint the hint of the index where the search has to begin
     * @return the index of the search key, if it is contained in the array; <i>-(<i>insertion point</i>) - 1</i> otherwise.
     * The <i>insertion point</i> is defined as the point at which the key would be inserted into the array:
     * the index of the first element greater than the key, or <i>a.length</i> if all elements in the
     * array are less than the specified key. Note that this guarantees the return value will be >= 0 if
     * and only if the key is found
     * @throws NullPointerException if the specified array is <code>null</code>
     * @throws IllegalArgumentException if <code>pos</code> < 0 or <code>pos</code> + <code>length</code> > <code>array.length</code>
     */
    public static int binarySearch(long[] sortedArray, int pos, int length, long key, int hint) {
        // The hint may be a previous negative result in the -(insertion point) - 1 form, which is
        // converted back to the insertion point. It is then clamped into [pos, pos + length - 1],
        // so any earlier return value for the same range is accepted. An empty range has no
        // element to try the hint on.
        if (length == 0) return binarySearch(sortedArray, pos, length, key);
        if (hint < 0) hint = -(hint + 1);
        final int n = pos + length;
        if (hint < pos) hint = pos;
        if (hint >= n) hint = n - 1;

        long hintKey = sortedArray[hint];
        if (hintKey == key) return hint;

        // Only the hint and its direct neighbour are probed. If the key falls strictly between
        // them, its insertion point is known without searching. Otherwise the full binary search
        // below runs.
        if (key < hintKey) {
            if (hint == pos) return -hint - 1;
            final int low = hint - 1;
            final long lowVal = sortedArray[low];
            if (lowVal == key) return low;
            if (key > lowVal) return -hint - 1;
        } else if (key > hintKey) {
            final int high = hint + 1;
            if (high == n) return -high - 1;
            final long highVal = sortedArray[high];
            if (highVal == key) return high;
            if (key < highVal) return -high - 1;
        }
        // This fallback is also the only place where the range is validated for this overload.
        return binarySearch(sortedArray, pos, length, key);
    }

    /**
     * Searches the specified array for the specified object using the binary search algorithm in an optimized manner.
     * The array must be sorted in ascending order into ascending order
     * (as by the {@link java.util.Arrays#sort(long[])} method) prior to making this call.
     * <p>This method may be used instead of {@link java.util.Arrays#binarySearch(long[], long)}
     * if {@link #binarySearchClosest(long[], int, int, long)} or {@link #binarySearch(long[], int, int, long, int)}
     * had been called for same arguments.
     *
     * @param sortedArray the array to search in. The array has to be sorted in an ascending order, otherwise results are undefined.
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @param key the value to be searched
     * @return the index of the search key, if it is contained in the array; <i>-(<i>insertion point</i>) - 1</i> otherwise.
     * The <i>insertion point</i> is defined as the point at which the key would be inserted into the array:
     * the index of the first element greater than the key, or <i>a.length</i> if all elements in the
     * array are less than the specified key. Note that this guarantees the return value will be >= 0 if
     * and only if the key is found
     * @throws IllegalArgumentException if the specified array is <code>null</code>, <code>pos</code> < 0 or <code>pos</code> + <code>length</code> > <code>array.length</code>
     */
    public static int binarySearch(long[] sortedArray, int pos, int length, long key) {
        checkArg("sortedArray", sortedArray, pos, length);
        int low = pos;
        int high = pos + length - 1;

        // An empty range has no ends to check; its insertion point is pos.
        if (length == 0) return -(low + 1);
        // Both ends are checked first, so keys outside the range return at once. -(high + 2)
        // encodes the insertion point high + 1, which is pos + length.
        long lowVal = sortedArray[low];
        if (lowVal == key) return low;
        if (key < lowVal) return -(low + 1);
        long highVal = sortedArray[high];
        if (highVal == key) return high;
        if (key > highVal) return -(high + 2);

        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            long midVal = sortedArray[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);
    }

    /**
     * Searches for the index within the specified array of values which is closest to the specified value.
     * The array must be sorted in ascending order into ascending order
     * (as by the {@link java.util.Arrays#sort(long[])} method) prior to making this call.
     *
     * @param sortedArray the array to search in. The array has to be sorted in an ascending order, otherwise results are undefined.
     * @param value the value to be searched for
     * @return the index of the search value within the array
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static int binarySearchClosest(long[] sortedArray, long value) {
        return binarySearchClosest(sortedArray, 0, sortedArray.length, value);
    }

   /**
     * Searches for the index within the specified array of values which is closest to the specified value.
     * The array must be sorted in ascending order into ascending order
     * (as by the {@link java.util.Arrays#sort(long[])} method) prior to making this call.
     *
     * @param sortedArray the array to search in. The array has to be sorted in an ascending order, otherwise results are undefined.
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @param value the value to be searched for
     * @return the index of the search value within the array
     * @throws IllegalArgumentException if <code>pos</code> < 0 or <code>pos</code> + <code>length</code> > <code>array.length</code>
    */
    public static int binarySearchClosest(long[] sortedArray, int pos, int length, long value) {
        if (length == 0) return -1;
        if (length == 1) return pos;

        // A negative result is turned back into the insertion point. Results that fall before the
        // first or after the last element are clamped to that end element.
        int res = binarySearch(sortedArray, pos, length, value);
        if (res >= 0) return res;
        res = -(res + 1);
        if (res == pos + length) return pos + length - 1;
        if (res == pos) return pos;
        long low = sortedArray[res - 1];
        long high = sortedArray[res];
        // Ties go to the higher index. Example: for {10, 20} and value 15, 15 - 10 < 20 - 15 is
        // false, so 1 is returned.
        if (value - low < high - value) return res - 1;
        return res;
    }

    /**
     * Searches for the index within the specified array of values which is closest to the specified value.
     * The array must be sorted in ascending order into ascending order
     * (as by the {@link java.util.Arrays#sort(long[])} method) prior to making this call.
     * <p>This method may be used instead of {@link #binarySearchClosest(long[], long)}
     * if {@link #binarySearchClosest(long[], int, int, long)} or {@link #binarySearch(long[], int, int, long, int)}
     * had been called for same arguments.
     *
     * @param sortedArray the array to search in. The array has to be sorted in an ascending order, otherwise results are undefined.
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @param value the value to be searched for
     * @param hint the hint of the index where the search has to begin
     * @return the index of the search value within the array
     * @throws NullPointerException if the specified array is <code>null</code>
     * @throws IllegalArgumentException if <code>pos</code> < 0 or <code>pos</code> + <code>length</code> > <code>array.length</code>
     */
    public static int binarySearchClosest(long[] sortedArray, int pos, int length, long value, int hint) {
        if (length == 0) return -1;
        if (length == 1) return pos;

        int res = binarySearch(sortedArray, pos, length, value, hint);
        if (res >= 0) return res;
        res = -(res + 1);
        if (res == pos + length) return pos + length - 1;
        if (res == pos) return pos;
        long low = sortedArray[res - 1];
        long high = sortedArray[res];
        if (value - low < high - value) return res - 1;
        return res;
    }

    /**
     * Sums up all elements in the specified array and returns the sum
     *
     * @param array the array to sum up all elements from
     * @return the sum of all elements of the specified array
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static long sum(long[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Sums up all elements in the specified array and returns the sum
     *
     * @param array the array to sum up all elements from
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @return the sum of all elements of the specified array
     * @throws IllegalArgumentException if the specified array is <code>null</code>, <code>pos</code> < 0 or <code>pos</code> + <code>length</code> > <code>array.length</code>
     */
    public static long sum(long[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        // Long addition wraps silently on overflow, as Java long arithmetic does.
        if (length == 0) return 0;
        long res = array[pos];
        for (int i = pos+1, n = pos + length; i < n; i++) res += array[i];
        return res;
    }

    /**
     * Returns <code>true</code> if elements of given <code>array</code> are sorted
     * in ascending order, but no duplicate values occur
     *
     * @param array the given array
     * @return <code>true</code> if elements of given <code>array</code> are sorted in ascending order, but no duplicate values occur; <code>false</code> otherwise
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static boolean isAscending(long[] array) {
        return isAscending(array, 0, array.length);
    }

    /**
     * Returns <code>true</code> if elements of given <code>array</code> are sorted
     * in ascending order, but no duplicate values occur
     *
     * @param array the given array
     * @param start position of the first element to be checked
     * @param length the number of elements in the array
     * @return <code>true</code> if elements of given <code>array</code> are sorted in ascending order, but no duplicate values occur; <code>false</code> otherwise
     * @throws IllegalArgumentException if the specified array is <code>null</code>, <code>start</code> < 0 or <code>start</code> + <code>length</code> > <code>array.length</code>
     */
    public static boolean isAscending(long[] array, int start, int length) {
        checkArg("array", array, start, length);
        if (length <= 1) return true;
        long lastValue = array[start];
        for (int i = start + 1, n = start + length; i < n; i++) {
            final long v = array[i];
            if (v <= lastValue) return false;
            lastValue = v;
        }
        return true;
    }

    /**
     * Returns <code>true</code> if elements of given <code>array</code> are sorted in ascending order, duplicate values are allowed
     *
     * @param array the given array
     * @return <code>true</code> if elements of given <code>array</code> are sorted in ascending order, duplicate values are allowed; <code>false</code> otherwise
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static boolean isSorted(long[] array) {
        return isSorted(array, 0, array.length);
    }

    /**
     * Returns <code>true</code> if elements of given <code>array</code> are sorted in ascending order, duplicate values are allowed
     *
     * @param array the given array
     * @param start position of the first element to be checked
     * @param length the number of elements in the array
     * @return <code>true</code> if elements of given <code>array</code> are sorted in ascending order, duplicate values are allowed; <code>false</code> otherwise
     * @throws IllegalArgumentException if the specified array is <code>null</code>, <code>start</code> < 0 or <code>start</code> + <code>length</code> > <code>array.length</code>
     */
    public static boolean isSorted(long[] array, int start, int length) {
        checkArg("array", array, start, length);
        if (length <= 1) return true;
        long lastValue = array[start];
        for (int i = start + 1, n = start+length; i < n; i++) {
            final long v = array[i];
            if (v < lastValue) return false;
            lastValue = v;
        }
        return true;
    }

    /**
     * Selects specified indices from the specified array and returns the resulting array.
     *
     * @param array the array to select indices from
     * @param indices the indices to select
     * @return the resulting array
     * @throws IllegalArgumentException if the specified array or indices are <code>null</code>
     */
    public static long[] select(long[] array, int[] indices) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (indices == null) throw new IllegalArgumentException("indices == null");
        // Returns the shared empty array, which callers must not rely on being a distinct
        // instance.
        if (indices.length == 0) return EMPTY_ARRAY;
        final long [] res = new long [indices.length];
        for (int i = 0; i < res.length; i++) res[i] = array[indices[i]];
        return res;
    }

    /**
     * Increments all elements of the specified array by the specified value.
     *
     * @param array the array to increment all elements from
     * @param value the value to increment the array's elements by
     * @throws IllegalArgumentException if the specified array is <code>null</code>
     */
    public static void increment(long[] array, long value) {
        if (array == null) throw new IllegalArgumentException("array == null");
        increment(array, 0, array.length, value);
    }

    /**
     * Increments all elements of the specified array by the specified value.
     *
     * @param array the array to increment all elements from
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @param value the value to increment the array's elements by
     * @throws IllegalArgumentException if the specified array is <code>null</code>
     */
    public static void increment(long[] array, int pos, int length, long value) {
        if (array == null) throw new IllegalArgumentException("array == null");
        // Adding zero changes nothing, so the loop is skipped. The range is not validated here,
        // and a bad pos or length fails with an index exception from the array access.
        if (value == 0) return;
        for (int i = pos, n = pos + length; i < n; i++) array[i] += value;
    }

    /**
     * Removes duplicate entries from the specified sorted array. If no duplicates are found, this method does not
     * allocate any new objects. Array must be sorted.
     * <p>Recommended use pattern is:
     * <pre>  array = LongArrayUtils.removeDuplicates(array);</pre>
     *
     * @param sortedArray the sorted array to remove duplicates from
     * @return the resulting array
     * @throws IllegalArgumentException if the specified array is <code>null</code> or not sorted
     */
    public static long[] removeDuplicates(long[] sortedArray) {
        if (sortedArray == null) throw new IllegalArgumentException("sortedArray == null");
        if (sortedArray.length <= 1) return sortedArray;
        // Both ascending and descending input are accepted. The direction is fixed by the first
        // pair of differing values, and any later step against it throws.
        int determinationIndex = -1;
        boolean ascending = true;
        long lastValue = sortedArray[0];
        int size = 1;
        for (int i = 1; i < sortedArray.length; i++) {
            final long value = sortedArray[i];
            if (value == lastValue) continue;
            if (determinationIndex == -1) {
                ascending = value > lastValue;
                determinationIndex = i;
            } else if (ascending && value < lastValue || !ascending && value > lastValue)
                throw new IllegalArgumentException("array is not sorted" +
                        ", array[" + (determinationIndex-1) + "] = " + sortedArray[determinationIndex-1] +
                        " array[" + determinationIndex + "] = " + sortedArray[determinationIndex] +
                        " array[" + (i-1) + "] = " + sortedArray[i-1] +
                        " array[" + (i) + "] = " + sortedArray[i]);
            // Compaction happens in place, so the passed array is modified even when a shorter
            // copy is returned. The first size entries hold the unique values.
            if (i != size) sortedArray[size] = value;
            size++;
            lastValue = value;
        }
        // With no duplicates the same array instance is returned. No allocation happens in that
        // case.
        return sortedArray.length == size ? sortedArray : resize(sortedArray, size);
    }

    /**
     * Removes every element equal to v by compacting in place and then resizing. The input array
     * is modified, and it is returned itself when nothing was removed.
     */
    public static long[] removeAll(long[] array, long v) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (array.length == 0) return array;
        int size = 0;
        for (int i = 0; i < array.length; i++) {
            final long value = array[i];
            if (value != v ) {
                if (i != size) array[size] = value;
                size++;
            }
        }
        return array.length == size ? array : resize(array, size);
    }

    /**
     * Returns true if the specified sorted array contains duplicate elements
     *
     * @param sortedArray the sorted array to be checked for duplicates
     * @return true if the array contains any duplicates
     * @throws IllegalArgumentException if the specified array is <code>null</code> or not sorted
     */
    public static boolean containsDuplicates(long[] sortedArray) {
        if (sortedArray == null) throw new IllegalArgumentException("sortedArray == null");
        if (sortedArray.length <= 1) return false;
        // The direction rule is the same as in removeDuplicates. The check stops at the first
        // duplicate, so an unsorted tail after it is never examined.
        int determinationIndex = -1;
        boolean ascending = true;
        long lastValue = sortedArray[0];
        for (int i = 1; i < sortedArray.length; i++) {
            final long value = sortedArray[i];
            if (value == lastValue) return true;
            if (determinationIndex == -1) {
                ascending = value > lastValue;
                determinationIndex = i;
            } else if (ascending && value < lastValue || !ascending && value > lastValue)
                throw new IllegalArgumentException("array is not sorted" +
                        ", array[" + (determinationIndex-1) + "] = " + sortedArray[determinationIndex-1] +
                        " array[" + determinationIndex + "] = " + sortedArray[determinationIndex] +
                        " array[" + (i-1) + "] = " + sortedArray[i-1] +
                        " array[" + (i) + "] = " + sortedArray[i]);
            lastValue = value;
        }
        return false;
    }

    /**
     * Returns true if the specified long array contains <code>value</code>.
     *
     * @param array the array to search in
     * @param value the value to look for in the array
     * @return true if array contains <code>value</code>
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static boolean contains(long[] array, long value) {
        return indexOf(array, value) != -1;
    }

    /**
     * Returns the smallest element of the specified array.
     *
     * @param array the array to check for minimum element
     * @return smallest element of the specified array or <code>Long.MAX_VALUE</code> for empty arrays
     * @throws IllegalArgumentException if the specified array is <code>null</code>
     */
    public static long min(long[] array) {
        if (array == null) throw new IllegalArgumentException("array == null");
        // An empty array yields Long.MAX_VALUE, the identity for min, so results can be combined
        // with further min calls.
        if (array.length == 0) return Long.MAX_VALUE;
        long res = array[0];
        for (int i = 1; i < array.length; i++) {
            final long v = array[i];
            if (v < res) res = v;
        }
        return res;
    }

    /**
     * Returns the smallest element of the specified array ignoring values equal to <code>missingValue</code>
     *
     * @param array the array to check for minimum element
     * @param missingValue selected elements in array having this value are ignored
     * @return smallest element of the specified array or <code>missingValue</code> if all elements of the array have this values
     * @throws IllegalArgumentException if the specified array is <code>null</code>
     */
    public static long min(long[] array, long missingValue) {
        if (array == null) throw new IllegalArgumentException("array == null");
        long res = Long.MAX_VALUE;
        for (long v : array) if (v != missingValue && v < res) res = v;
        // Long.MAX_VALUE doubles as the "nothing found" marker. If the only non-missing values
        // equal Long.MAX_VALUE, missingValue is returned instead of them.
        return res == Long.MAX_VALUE ? missingValue : res;
    }

    /**
     * Returns the largest element of the specified array.
     *
     * @param array the array to check for maximum element
     * @return largest element of the specified array or <code>Long.MIN_VALUE</code> for empty array
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static long max(long[] array) {
        return max(array, 0, array.length);
    }

    /**
     * Returns the largest element of the specified array.
     *
     * @param array the array to check for maximum element
     * @param pos the position of the first element in the array
     * @param length the number of elements in the array
     * @return largest element of the specified array or <code>Long.MIN_VALUE</code> for empty array
     * @throws IllegalArgumentException if the specified array is <code>null</code>, <code>pos</code> < 0 or <code>pos</code> + <code>length</code> > <code>array.length</code>
     */
    public static long max(long[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        // An empty range yields Long.MIN_VALUE, the identity for max.
        if (length == 0) return Long.MIN_VALUE;
        long res = array[pos];
        for (int i = pos+1, n = pos+length; i < n; i++) {
            final long v = array[i];
            if (v > res) res = v;
        }
        return res;
    }

    /**
     * Counts how many times <code>value</code> occurs in the <code>array</code>.
     * @param array the array to count field values in
     * @param value the value to count in specified <code>array</code>
     * @return the number of times <code>value</code> occurs in specified <code>array</code>
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static int count(long[] array, long value) {
        int res = 0;
        for (long v : array) if (v == value) res++;
        return res;
    }

    /**
     * Generates increasing sequence of values starting from <code>firstValue</code> and ending with <code>lastValue</code>
     *
     * @param firstValue first value of the sequence
     * @param lastValue last value of the sequence
     * @return array with increasing sequence of values starting from <code>firstValue</code> and ending with <code>lastValue</code>
     */
    public static long[] create(long firstValue, long lastValue) {
        return create(firstValue, lastValue, 1);
    }

    /**
     * Generates increasing sequence of values starting from <code>firstValue</code> and ending with <code>lastValue</code>
     *
     * @param firstValue first value of the sequence
     * @param lastValue last value of the sequence
     * @param step step between sequence values
     * @return array with increasing sequence of values starting from <code>firstValue</code> and ending with <code>lastValue</code>
     */
    public static long[] create(long firstValue, long lastValue, long step) {
        // The element count is the span divided by the step, plus one, with the division
        // truncating. Example: 0..10 with step 3 gives 4 elements: 0, 3, 6, 9. The last value is
        // reached only when the span is a multiple of the step.
        final int count = (int) ((lastValue - firstValue) / step + 1);
        final long [] res = new long[count];
        if (step == 1 && firstValue == 0) for (int i = 0; i < res.length; i++) res[i] = i; // optimization
        else {for (int i = 0; i < res.length; i++, firstValue+=step) res[i] = firstValue;}
        return res;
    }

    /**
     * Merges all elements in the specified arrays. Arrays must be sorted.
     * Resulting array will also be sorted and will not contain any duplicates.
     *
     * @param sortedA the first array
     * @param sortedB the second array
     * @return a new array containing merged unique elements of the specified array
     * @throws NullPointerException if any of the specified arrays is <code>null</code>
     */
    public static long[] merge(long[] sortedA, long[] sortedB) {
        return merge(sortedA, 0, sortedA.length, sortedB, 0, sortedB.length);
    }

    /**
     * Merges all elements in the specified arrays. Arrays must be sorted.
     * Resulting array will also be sorted and will not contain any duplicates.
     *
     * @param sortedA the first array
     * @param aPos the position of the first element of the first array
     * @param aLength the number of elements in the first array
     * @param sortedB the second array
     * @param bPos the position of the first element of the second array
     * @param bLength the number of elements in the second array
     * @return a new array containing merged unique elements of the specified array
     * @throws IllegalArgumentException if any of the specified arrays is <code>null</code> or <code>aPos</code>, <code>aLength</code>,
     * <code>bPos</code> or <code>bLength</code> are inappropriate.
     */
    public static long[] merge(long[] sortedA, int aPos, int aLength, long[] sortedB, int bPos, int bLength) {
        checkArg("a", sortedA, aPos, aLength);
        checkArg("b", sortedB, bPos, bLength);
        if (aLength == 0 && bLength == 0) return EMPTY_ARRAY;

        if (aLength == 0) {
            if (bPos == 0 && bLength == sortedB.length) return sortedB;
            final long [] res = new long [bLength];
            arraycopy(sortedB, bPos, res, 0, bLength);
            return res;
        }
        if (bLength == 0) {
            if (aPos == 0 && aLength == sortedA.length) return sortedA;
            final long [] res = new long [aLength];
            arraycopy(sortedA, aPos, res, 0, aLength);
            return res;
        }

        // start merging loop

        final int count = countUniqueValues(sortedA, aPos, aLength, sortedB, bPos, bLength);
        final long [] res = new long[count];
        long a = sortedA[aPos];
        long b = sortedB[bPos];
        int k = 0;
        // a and b hold the current head of each range. Long.MAX_VALUE stands in for an exhausted
        // range, so its head never wins again. When both heads are equal, both advance and the
        // value is written once, which is how duplicates across the arrays collapse. Example:
        // A={1,3}, B={2,3} gives count 3. The loop writes 1 and 2 and leaves a=b=3 pending.
        for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; k++) {
            final boolean incI = a <= b;
            final boolean incJ = b <= a;
            res[k] = incI ? a : b;
            if (incI) a = i < n ? sortedA[i++] : Long.MAX_VALUE;
            if (incJ) b = j < m ? sortedB[j++] : Long.MAX_VALUE;
        }
        // After the loop one or two heads are still pending. The smaller one goes first and the
        // larger second, but only while slots remain. In the example above a equals b, so only one
        // 3 is written.
        if (k != count) res[k++] = a < b ? a : b;
        if (k != count) res[k] = a > b ? a : b;

        // end loop

        return res;
    }

    /**
     * Merges entries of the specified sorted arrays into one array.
     * Resulting array will also be sorted and will not contain any duplicates.
     *
     * @param sorted array of sorted arrays to be merged to one array
     * @return a new array containing merged unique elements of the specified arrays.
     * @throws NullPointerException if any of the specified arrays is <code>null</code>
     */
    public static long[] merge(long[][] sorted) {
        if (sorted.length == 0) return EMPTY_ARRAY;
        // The first array may be returned as is, so the result can share the instance of an input.
        // Empty arrays and arrays equal to the running result are skipped, since merging them adds
        // nothing.
        long [] res = sorted[0];
        for (int i = 1; i < sorted.length; i++) {
            final long [] a = sorted[i];
            if (a.length == 0 || Arrays.equals(res, a)) continue;
            res = merge(res, 0, res.length, a, 0, a.length);
        }
        return res;
    }

    /**
     * Counts the number of unique elements of the specified sorted arrays.
     * <code>countUniqueValues(a,b) = merge(a,b).length</code>
     *
     * @param sortedA the first array
     * @param aPos the position of the first element of the first array
     * @param aLength the number of elements in the first array
     * @param sortedB the second array
     * @param bPos the position of the first element of the second array
     * @param bLength the number of elements in the second array
     * @return the number of unique elements of the specified arrays
     */
    public static int countUniqueValues(long[] sortedA, int aPos, int aLength, long[] sortedB, int bPos, int bLength) {
        // Starts at 1 for the pair of heads that is pending at the end, and counts one per loop
        // step as in merge. Line 723 adds the second pending head when it differs from the first
        // and both heads are real: a head is real while it holds its input's last value, and the
        // exhausted marker Long.MAX_VALUE equals that value only when the other head is
        // Long.MAX_VALUE too. For A={1,3}, B={2,3} there are two steps, giving 3, and no extra
        // because a == b.
        int res = 1;
        long a = sortedA[aPos];
        long b = sortedB[bPos];
        for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; res++) {
            final boolean incI = a <= b;
            final boolean incJ = b <= a;
            if (incI) a = i < n ? sortedA[i++] : Long.MAX_VALUE;
            if (incJ) b = j < m ? sortedB[j++] : Long.MAX_VALUE;
        }
        if (a != b && a == sortedA[aPos + aLength - 1] && b == sortedB[bPos + bLength - 1]) res++;
        assert res >= aLength;
        assert res >= bLength;
        return res;
    }

    /**
     * Boxes the specified primitive array into an object array.
     * @param array the array to box objects from
     * @return the resulting object array
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static Long[] box(long[] array) {
        final Long[] res = new Long[array.length];
        // Each element is boxed into a new Long instance, without the Long cache.
        for (int i = 0; i < array.length; i++) res[i] = new Long(array[i]);
        return res;
    }

    /**
     * Unboxes the specified array of <code>Long</code> into an long array.
     * @param array the array to box objects from
     * @return the resulting primitive array
     * @throws NullPointerException if the specified array or any of its elements is <code>null</code>
     */
    public static long[] unbox(Long[] array) {
        final long[] res = new long[array.length];
        for (int i = 0; i < array.length; i++) res[i] = array[i];
        return res;
    }

    /**
     * Unboxes the specified array of <code>Long</code> into an long array.
     * @param array the array to box objects from
     * @param nullValue the value to substitute by a <code>null</code> element in the original array
     * @return the resulting primitive array
     * @throws NullPointerException if the specified array is <code>null</code>
     */
    public static long[] unbox(Long[] array, long nullValue) {
        final long[] res = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            final Long value = array[i];
            // Null elements become nullValue. Other elements are unboxed as they are.
            res[i] = value == null ? nullValue : value;
        }
        return res;
    }

    public static String[] toStringArray(long[] array) {
        if (array == null) throw new IllegalArgumentException("array == null");
        final String[] res = new String[array.length];
        for (int i = 0; i < array.length; i++) res[i] = Long.toString(array[i]);
        return res;
    }

    /**
     * Validates that [pos, pos + length) lies within the array. Every method that takes a range
     * relies on this before indexing.
     */
    public static void checkArg(String arrayName, long[] array, int pos, int length) {
        if (array == null) throw new IllegalArgumentException(arrayName + " == null");
        if (pos < 0) throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
        if (length < 0) throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
        // pos + length could exceed Integer.MAX_VALUE and wrap negative for very large values, in
        // which case this test passes.
        if (pos + length > array.length)
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " +
                    pos + " + " + length + " > " + array.length);
    }

    /**
     * Allocates a new array, copies the contents of the specified array to it and returns the resulting array.
     * @param array the array whose contents are being copied
     * @param size the desired size of the resulting array
     * @return the resulting array
     * @throws IllegalArgumentException if the specified array is <code>null</code> or if <code>size</code> is negative
     */
    public static long[] resize(long[] array, int size) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (size < 0) throw new IllegalArgumentException("size < 0");
        // A requested size of 0 always yields the shared empty array. An equal size returns the
        // input itself, not a copy.
        if (size == 0) return EMPTY_ARRAY;
        final int oldSize = array.length;
        if (oldSize == size) return array;
        final long[] res = new long[size];
        // Shrinking keeps the leading elements and growing pads with zeros.
        final int preservedSize = size < oldSize ? size : oldSize;
        if (preservedSize > 0) arraycopy(array, 0, res, 0, preservedSize);
        return res;
    }

    /**
     * Copies the elements from the specified source array to the specified destination array.
     * The arrays must have the same size.
     *
     * @param src source array
     * @param dest destination array
     * @throws IllegalArgumentException if the specified src or dest is <code>null</code>
     * @throws IllegalArgumentException if the length of the specified src array is not equal to the length of the specified dst array.
     */
    public static void copy(long[] src, long[] dest) {
        if (src == null) throw new IllegalArgumentException("src == null");
        if (dest == null) throw new IllegalArgumentException("dest == null");
        final int srcLength = src.length;
        final int dstLength = dest.length;
        if (srcLength != dstLength) throw new IllegalArgumentException("src.length != dst.length");
        arraycopy(src, 0, dest, 0, srcLength);
    }

    /**
     * Allocates a new array, copies the contents of both specified arrays to it and returns the resulting array.
     *
     * @param array1 the first source array
     * @param array2 the second source array
     * @return the resulting array; <code>null</code> if both specified arrays are <code>null</code>
     */
    public static long[] join(long[] array1, long[] array2) {
        // When exactly one argument is null, a clone of the other is returned so the result is
        // always a new array.
        if (array1 == null && array2 == null) return null;
        else if (array1 == null) return array2.clone();
        else if (array2 == null) return array1.clone();
        final long[] res = new long[array1.length + array2.length];
        arraycopy(array1, 0, res, 0, array1.length);
        arraycopy(array2, 0, res, array1.length, array2.length);
        return res;
    }

    /**
     * Allocates a new array, copies the contents of all specified arrays to it and returns the resulting array.
     * Null entries of the specified array are treated as if they are arrays of size zero.
     *
     * @param arrays the arrays to be joined
     * @return the resulting array
     * @throws IllegalArgumentException if the specified arrays is <code>null</code>
     */
    public static long[] join(long[][] arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");
        // Null entries count as zero length in both the total and the copy loop, so the result has
        // no gaps.
        final long[] res = new long[countElements(arrays)];
        int j = 0;
        for (long[] array : arrays) if (array != null) {
            arraycopy(array, 0, res, j, array.length);
            j += array.length;
        }
        return res;
    }

    /**
     * Allocates new arrays of size <i>maxArrayLength</i> and sequentially fills them with content of the specified source array.
     * The last resulting array may have less data than <i>maxArrayLength</i> entries.
     *
     * @param array the array whose contents are being split
     * @param maxArrayLength the maximum length of each resulting array
     * @return the resulting arrays
     * @throws IllegalArgumentException if the specified array is <code>null</code>
     */
    public static long[][] split(long[] array, int maxArrayLength) {
        if (array == null) throw new IllegalArgumentException("array == null");
        // An array that already fits is returned itself inside a one-element result, not copied.
        if (array.length <= maxArrayLength) return new long[][] {array};
        // Example: length 10 with maxArrayLength 4 gives 3 arrays of lengths 4, 4 and 2.
        int arrayCount = array.length / maxArrayLength;
        final int restArrayLength = array.length % maxArrayLength;
        if (restArrayLength != 0) arrayCount++;
        final long[][] res = new long[arrayCount][];
        for (int i = 0, n = array.length / maxArrayLength; i < n; i++) {
            final long[] subArray = new long[maxArrayLength];
            arraycopy(array, i*maxArrayLength, subArray, 0, maxArrayLength);
            res[i] = subArray;
        }
        if (restArrayLength != 0) {
            final long[] subArray = new long[restArrayLength];
            arraycopy(array, (arrayCount-1)*maxArrayLength, subArray, 0, restArrayLength);
            res[arrayCount - 1] = subArray;
        }
        return res;
    }

    /**
     * Ensures that the specified array is has at least <code>minCapacity</code> entries.
     * @param array the array to check its capacity
     * @param minCapacity the minimum capacity required
     * @return an array guaranteed to have at least <code>minCapacity</code> entries
     * @throws IllegalArgumentException if the specified array is <code>null</code>
     */
    public static long[] ensureCapacity(long[] array, int minCapacity) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (array.length >= minCapacity) return array;
        // Growth is 1.5 times plus one, for example minCapacity 10 gives 16. If minCapacity * 3
        // overflows int the result is smaller than minCapacity, and the next line falls back to
        // minCapacity.
        int newCapacity = ((minCapacity * 3)/2) + 1;
        if (newCapacity < minCapacity) newCapacity = minCapacity;
        final long[] res = new long[newCapacity];
        arraycopy(array, 0, res, 0, array.length);
        return res;
    }

    /**
     * Computes the total number of elements in the array of arrays
     * @param arrays the specified array of arrays
     * @return the total number of elements in the specified array of arrays
     * @throws IllegalArgumentException if specified arrays are <code>null</code>
     */
    public static int countElements(long[][] arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");
        int res = 0;
        for (long[] array : arrays) if (array != null) res += array.length;
        return res;
    }

    /**
     * Returns a copy of the specified array.
     *
     * @param array the array to be copied
     * @return a copy of the specified array
     * @throws NullPointerException if <code>array</code> is <code>null</code>
     */
    public static long[] copyOf(long[] array) {
        return copyOfRange(array, 0, array.length);
    }

    /**
     * Allocates a new array with <code>length</code> of entries and copies <code>length</code> entries from <code>array</code> starting with <code>index</code>.
     *
     * @param array the original array to copy entries from
     * @param index the index of the first element to be copied
     * @param length the number of elements to be copied
     * @return the new array with <code>length</code> entries, copied from <code>array</code>, starting with <code>index</code>
     */
    public static long[] copyOfRange(long[] array, int index, int length) {
        return copyOfRange(array, index, length, length);
    }

    /**
     * Allocates a new array with <code>newLength</code> of entries and copies <code>length</code> entries from <code>array</code> starting with <code>index</code>.
     * If <code>newLength</code> > <code>length</code> additional entries are initialized to zero.
     *
     * @param array the original array to copy entries from
     * @param index the index of the first element to be copied
     * @param length the number of elements to be copied
     * @param newLength the length of the new array
     * @return the new array with <code>newLength</code> entries. The first <code>length</code> entries are copied from <code>array</code>, starting with <code>index</code>
     */
    public static long[] copyOfRange(long[] array, int index, int length, int newLength) {
        // A zero newLength returns the shared empty array without touching the source.
        if (newLength == 0) return EMPTY_ARRAY;
        final long[] res = new long[newLength];
        arraycopy(array, index, res, 0, length);
        return res;
    }

    /**
     * Copies <code>length</code> elements from <code>src</code> array to <code>dest</code> array.
     * @param src the source array
     * @param srcPos the position of the first element to copy from
     * @param dest the destination array
     * @param destPos the position of the first element in destination array
     * @param length the number of elements to copy
     */
    public static void arraycopy(long[] src, int srcPos, long[] dest, int destPos, int length) {
        // Short copies are done inline. When source and destination are the same array and the
        // destination lies to the right, copying runs backwards so overlapping elements are read
        // before they are overwritten.
        if (length > 5) System.arraycopy(src, srcPos, dest, destPos, length);
        else if (src == dest && destPos > srcPos) {
            for (int i = srcPos+length-1, j = destPos+length-1; i >= srcPos;) dest[j--] = src[i--];
        } else for (int i = srcPos, j = destPos, n = srcPos+length; i < n;) dest[j++] = src[i++];
    }

    /**
     * Reverses order of elements in the specified array.
     * @param array the array to inverse
     */
    public static void reverse(long[] array) {
        // Swaps elements pairwise from both ends. For an odd length the middle element stays in
        // place.
        for (int i = 0, j = array.length-1, n = array.length / 2; i < n; i++, j--) {
            final long temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }
}
