package nl.ixvodex.util;

/**
 * Static helpers for short arrays. Most segment overloads pass (array, pos, length) through
 * checkArg before reading, so a bad range raises IllegalArgumentException rather than an index
 * exception.
 */
public final class ShortArrayUtils {
    /**
     * select, merge, resize and copyOfRange return this for zero-length results, so an empty
     * result may be this shared instance rather than a new array.
     */
    public static final short[] EMPTY_ARRAY = new short[0];

    private ShortArrayUtils() {
    }

    /**
     * Gets a value indicating whether array {@code a}, starting at index {@code aPos} and
     * having length {@code aLength} contains exactly the same elements as array {@code b}, starting
     * at index {@code bPos} and having length {@code bLength}.
     * <p>
     * If both {@code a} and {@code b} are {@code null}, then this method returns {@code true}.
     * If one of {@code a} and {@code b} is {@code null}, then this method returns {@code false}.
     * To check arrays {@code a} and {@code b} for equality regardless of the {@code null} values,
     * use {@code ShortArrayUtils.equals(a != null ? a : ShortArrayUtils.EMPTY_ARRAY, ...)}
     * instead.
     *
     * @param a       The first array, may be {@code null}.
     * @param aPos    The start index of the segment in {@code a}.
     * @param aLength The length of the segment in {@code a}.
     * @param b       The second array, may be {@code null}.
     * @param bPos    The start index of the segment in {@code b}.
     * @param bLength The length of the segment in {@code b}.
     * @return A value indicating whether the two arrays contain exactly the same elements.
     */
    public static boolean equals(short[] a, int aPos, int aLength, short[] b, int bPos, int bLength) {
        // Two null arrays count as equal, and the segment arguments are then not checked.
        if (a == null && b == null) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        // Ranges are validated only once both arrays are known to be non-null, so a single null
        // array gives false, not an exception.
        checkArg("a", a, aPos, aLength);
        checkArg("b", b, bPos, bLength);

        // Lengths are compared before any element, so segments of different length are unequal
        // even when one is a prefix of the other.
        if (aLength != bLength) {
            return false;
        }

        // The same array at the same start is trivially equal to itself, so the element loop is
        // skipped.
        if (a == b && aPos == bPos) {
            return true;
        }

        for (int i = aPos, j = bPos, n = aPos + aLength; i < n; ++i, ++j) {
            if (a[i] != b[j]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the index of the specified element in the specified array.
     *
     * @param array The source array.
     * @param value The element to look for.
     * @return The index of the element or -1 if it cannot be found.
     */
    public static int indexOf(short[] array, short value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Gets the index of the specified element in the specified array.
     *
     * @param array  The source array.
     * @param pos    The start index in the source array.
     * @param length The length of the segment to search.
     * @param value  The element to look for.
     * @return The index of the element or -1 if it cannot be found.
     */
    public static int indexOf(short[] array, int pos, int length, short value) {
        checkArg("array", array, pos, length);
        // The returned index is absolute in array, not an offset from pos.
        for (int i = pos, n = pos + length; i < n; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the index of the last occurrence of the specified value within the specified segment of the source array.
     *
     * @param array  The array to look in.
     * @param pos    The start index in the source array.
     * @param length The length of the segment to look in.
     * @param value  The value to look for.
     * @return The index of the last occurrence of the specified value within the specified segment of the source array or -1 if {@code value} cannot be found.
     */
    public static int lastIndexOf(short[] array, int pos, int length, short value) {
        checkArg("array", array, pos, length);
        // Scans backwards from the segment's last element, so the first match is the last
        // occurrence. An empty segment never enters the loop.
        for (int i = pos + length - 1; i >= pos; i--) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets indices of the specified values in the specified source array.
     *
     * @param array  The source array.
     * @param values The values to look for.
     * @return The indices of the specified values in the specified source array.
     * If one of the looked for {@code values} is not present in {@code array}, the corresponding index in the returned array will be -1.
     */
    public static int[] indicesOf(short[] array, short[] values) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        if (values == null) {
            throw new IllegalArgumentException("values == null");
        }

        // Each search starts just after the previous hit, so values listed in array order are
        // found in one forward pass. After a miss k stays -1, and the next value is searched from
        // index 0.
        int[] res = new int[values.length];
        for (int i = 0, k = 0; i < res.length; i++) {
            if (k != -1) {
                k = indexOf(array, k, array.length - k, values[i]);
            }
            if (k == -1) {
                k = indexOf(array, values[i]);
            }
            // Repeated values map to successive occurrences. For array {4, 7, 4}, values {4, 4}
            // give {0, 2}, and values {7, 4, 4} give {1, 2, 0}.
            res[i] = k;
            if (k != -1) {
                // k may reach array.length. The next segment is then empty and falls through to
                // the full search.
                k++;
            }
        }
        return res;
    }

    /**
     * Gets the index of the specified value in the sorted segment within the specified array
     * by using the binary search algorithm.
     *
     * @param sortedArray The source array, sorted in ascending order within the segment.
     * @param pos         The start index of the segment to look in.
     * @param length      The length of the segment.
     * @param key         The value to look for.
     * @return The index of {@code key} if it is found; otherwise {@code -(insertionPoint + 1)}.
     */
    public static int binarySearch(short[] sortedArray, int pos, int length, short key) {
        checkArg("sortedArray", sortedArray, pos, length);
        int low = pos;
        // high is the inclusive last index. An empty segment gives high = pos - 1, skips the loop
        // and returns -(pos + 1).
        int high = pos + length - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            short midVal = sortedArray[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        // low is the absolute insertion point, not an offset from pos. Searching 5 in the segment
        // {2, 4, 8} starting at pos 3 ends with low 5 and returns -6.
        return -(low + 1); // key not found.
    }

    /**
     * Gets the sum of all elements in the array.
     *
     * @param array The array to sum elements.
     * @return The sum of all elements in the array.
     */
    public static int sum(short[] array) {
        return sum(array, 0, array.length);

    }

    /**
     * Gets the sum of all elements in the specified segment of the array.
     *
     * @param array  The array to sum elements in a segment of it.
     * @param pos    The start index of the segment.
     * @param length The length of the segment.
     * @return The sum of all elements in the specified segment of the array.
     */
    public static int sum(short[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        if (length == 0) {
            return 0;
        }

        // Accumulates in int, so elements widen and do not wrap at 16 bits. Up to 65536 elements
        // of any value fit without int overflow (65536 * 32767 = 2147418112).
        int res = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; ++i) {
            res += array[i];
        }
        return res;
    }

    /**
     * Gets a value indicating whether all elements of the specified array are in ascending order.
     *
     * @param array The array to test.
     * @return A value indicating whether all elements of the specified array are in ascending order.
     */
    public static boolean isAscending(short[] array) {
        return isAscending(array, 0, array.length);
    }

    /**
     * Gets a value indicating whether all elements of the specified segment of the array are in ascending order.
     *
     * @param array  The source array.
     * @param pos    The start index of the segment in the source array.
     * @param length The length of the segment in the source array.
     * @return A value indicating whether all elements of the specified segment of the array are in ascending order.
     */
    public static boolean isAscending(short[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        // Empty and single-element segments count as ascending.
        if (length <= 1) {
            return true;
        }

        short lastValue = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; ++i) {
            short v = array[i];
            // The test is strict, so equal neighbours fail: {1, 2, 2} is sorted but not ascending.
            if (v <= lastValue) {
                return false;
            }
            lastValue = v;
        }
        return true;
    }

    /**
     * Gets a value indicating whether all elements of the specified array are sorted in non-descending order.
     *
     * @param array The array to analyze.
     * @return A value indicating whether all elements of the specified array are sorted in non-descending order.
     */
    public static boolean isSorted(short[] array) {
        return isSorted(array, 0, array.length);
    }

    /**
     * Gets a value indicating whether all elements of the specified segment of the array are sorted in non-descending order.
     *
     * @param array  The source array.
     * @param pos    The start index of the segment in the source array.
     * @param length The length of the segment in the source array.
     * @return A value indicating whether all elements of the specified segment of the array are sorted in non-descending order.
     */
    public static boolean isSorted(short[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        if (length <= 1) {
            return true;
        }

        short lastValue = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; ++i) {
            short v = array[i];
            // Only a strict decrease fails, so runs of equal values are allowed.
            if (v < lastValue) {
                return false;
            }
            lastValue = v;
        }
        return true;
    }

    /**
     * Gets a new array containing all elements from the source array at indices specified by the {@code indices} array.
     *
     * @param array   The source array.
     * @param indices The indices of the elements to select from the source array.
     * @return A new array containing all elements from the source array at indices specified by the {@code indices} array.
     */
    public static short[] select(short[] array, int[] indices) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        if (indices == null) {
            throw new IllegalArgumentException("indices == null");
        }

        // With no indices, array is never read.
        if (indices.length == 0) {
            return EMPTY_ARRAY;
        }

        short[] res = new short[indices.length];
        for (int i = 0; i < res.length; i++) {
            // Indices may repeat and come in any order. An out-of-range index throws
            // ArrayIndexOutOfBoundsException from this access.
            res[i] = array[indices[i]];
        }

        return res;
    }

    /**
     * Increases each of the elements of the source array by the specified value.
     *
     * @param array The array to increment.
     * @param value The value to add to each element in the array.
     */
    public static void increment(short[] array, short value) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        increment(array, 0, array.length, value);
    }

    /**
     * Increases each of the elements within the specified subrange of the source array by the specified value.
     *
     * @param array  The array to increment.
     * @param pos    The start index of the subrange.
     * @param length The length of the subrange.
     * @param value  The value to add to each element in the array.
     */
    public static void increment(short[] array, int pos, int length, short value) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        // Adding zero changes nothing, so the loop is skipped.
        if (value == 0) {
            return;
        }

        for (int i = pos, n = pos + length; i < n; i++) {
            // Compound assignment narrows back to short, so results wrap: 32767 incremented by 1
            // becomes -32768.
            array[i] += value;
        }
    }

    /**
     * Removes all duplicate values from the specified array.
     * This method either returns {@code sortedArray} itself
     * or a newly allocated array. So the use of this method is to replace the original array.
     *
     * @param sortedArray The source array to remove duplicates from.
     *                    This array has to be sorted either ascending or descending.
     * @return Either the {@code sortedArray} itself or a newly allocated array. The returned array is guaranteed to not to contain any duplicates.
     * @throws IllegalArgumentException is thrown if:
     *                                  <ul>
     *                                  <li>{@code sortedArray} is not sorted either in ascending or descending order;</li>
     *                                  <li>{@code sortedArray == null}</li>
     *                                  </ul>
     */
    public static short[] removeDuplicates(short[] sortedArray) {
        if (sortedArray == null) {
            throw new IllegalArgumentException("sortedArray == null");
        }

        if (sortedArray.length <= 1) {
            return sortedArray;
        }

        // -1 means no two distinct neighbours have been seen yet, so the sort direction is still
        // open.
        int determinationIndex = -1;
        boolean ascendingSortDetermined = true;

        short lastValue = sortedArray[0];
        int size = 1;
        for (int i = 1; i < sortedArray.length; i++) {
            short value = sortedArray[i];

            // Equal neighbours are dropped before the order test, so a run of duplicates never
            // decides the direction.
            if (value == lastValue) {
                continue;
            }

            if (determinationIndex == -1) {
                // The first pair of distinct neighbours fixes the direction, and every later
                // distinct pair must go the same way.
                ascendingSortDetermined = value > lastValue;
                determinationIndex = i;
            } else if ((ascendingSortDetermined && value < lastValue) || (!ascendingSortDetermined && value > lastValue)) {
                // Values before i may already have been moved forward, so the input can be partly
                // compacted when this is thrown.
                throw new IllegalArgumentException("array is not sorted, " +
                        "array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1] + " " +
                        "array[" + determinationIndex + "] = " + sortedArray[determinationIndex] + " " +
                        "array[" + (i - 1) + "] = " + sortedArray[i - 1] + " " +
                        "array[" + i + "] = " + sortedArray[i]);
            }

            // Compacts in place: distinct values move to the front of sortedArray itself, so the
            // caller's array changes even when a new array is returned. {3, 3, 5, 5, 7} leaves the
            // input as {3, 5, 7, 5, 7} and returns {3, 5, 7}.
            if (i != size) {
                sortedArray[size] = value;
            }

            size++;
            lastValue = value;
        }

        // No duplicates were found, so the same untouched instance comes back.
        if (sortedArray.length == size) {
            return sortedArray;
        }

        return resize(sortedArray, size);
    }

    /**
     * Removes all occurrences of the specified value from the source array. The elements which are not to be removed are moved
     * to the front of the array, after which the array is resized to the number of remaining elements.
     *
     * @param array The source array.
     * @param v     The value to remove from the source array.
     * @return The source array itself if nothing was removed, otherwise a new array with the remaining elements.
     */
    public static short[] removeAll(short[] array, short v) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        if (array.length == 0) {
            return array;
        }

        int size = 0;
        for (int i = 0; i < array.length; i++) {
            short value = array[i];

            if (value == v) {
                continue;
            }

            // Same in-place compaction as removeDuplicates: {1, 2, 1, 3} with v = 1 leaves the
            // input as {2, 3, 1, 3} and returns {2, 3}. If every element equals v, resize returns
            // the shared EMPTY_ARRAY.
            if (i != size) {
                array[size] = value;
            }

            size++;
        }

        if (array.length == size) {
            return array;
        }

        return resize(array, size);
    }

    /**
     * Checks, whether {@code sortedArray} contains duplicates.
     *
     * @param sortedArray The array to check.
     *                    This array has to be sorted either ascending or descending.
     * @return A value indicating whether {@code sortedArray} contains duplicates.
     * @throws IllegalArgumentException is thrown if:
     *                                  <ul>
     *                                  <li>{@code sortedArray} is not sorted either in ascending or descending order;</li>
     *                                  <li>{@code sortedArray == null}</li>
     *                                  </ul>
     */
    public static boolean containsDuplicates(short[] sortedArray) {
        if (sortedArray == null) {
            throw new IllegalArgumentException("sortedArray == null");
        }

        if (sortedArray.length <= 1) {
            return false;
        }

        int determinationIndex = -1;
        boolean ascendingSortDetermined = true;

        short lastValue = sortedArray[0];
        for (int i = 1; i < sortedArray.length; i++) {
            short value = sortedArray[i];

            // Returns at the first equal neighbours, so elements after that point are never
            // checked for order.
            if (value == lastValue) {
                return true;
            }

            if (determinationIndex == -1) {
                ascendingSortDetermined = value > lastValue;
                determinationIndex = i;
            } else if ((ascendingSortDetermined && value < lastValue) || (!ascendingSortDetermined && value > lastValue)) {
                throw new IllegalArgumentException("array is not sorted, " +
                        "array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1] + " " +
                        "array[" + determinationIndex + "] = " + sortedArray[determinationIndex] + " " +
                        "array[" + (i - 1) + "] = " + sortedArray[i - 1] + " " +
                        "array[" + i + "] = " + sortedArray[i]);
            }

            lastValue = value;
        }

        return false;
    }

    /**
     * Gets a value indicating whether the specified value is contained within the specified array.
     *
     * @param array The source array.
     * @param value The value to look for.
     * @return A value indicating whether the specified value is contained within the specified array.
     */
    public static boolean contains(short[] array, short value) {
        return indexOf(array, value) != -1;
    }

    /**
     * Gets the index of the value which is closest to the specified value in the specified source array.
     * If two values are equally close, then the greater index is returned.
     *
     * @param sortedArray The source array.
     * @param value       The value to look for.
     * @return The index of the value which is closest to the specified value in the specified source array or -1 if {@code sortedArray} is empty.
     */
    public static int binarySearchClosest(short[] sortedArray, short value) {
        return binarySearchClosest(sortedArray, 0, sortedArray.length, value);
    }

    /**
     * Gets the index of the value which is closest to the specified value in the specified source array.
     * If two values are equally close, then the greater index is returned.
     *
     * @param sortedArray The source array.
     * @param pos         The start index in the source array.
     * @param length      The length of the segment of the source array to use.
     * @param value       The value to look for.
     * @return The index of the value which is closest to the specified value in the specified source array or -1 if the segment is empty.
     */
    public static int binarySearchClosest(short[] sortedArray, int pos, int length, short value) {
        // An empty segment returns -1 without reading sortedArray.
        if (length == 0) {
            return -1;
        }

        // A single element is always the closest, so no search is needed.
        if (length == 1) {
            return pos;
        }

        // Sortedness is checked only when assertions are enabled.
        assert isSorted(sortedArray, pos, length);

        int res = binarySearch(sortedArray, pos, length, value);
        if (res >= 0) {
            return res;
        }

        // Decodes the not-found result of binarySearch back into the insertion point.
        res = -(res + 1);
        // The value lies above every element, so the last element is closest.
        if (res == pos + length) {
            return pos + length - 1;
        }
        // The value lies below every element, so the first element is closest.
        if (res == pos) {
            return pos;
        }
        short low = sortedArray[res - 1];
        short high = sortedArray[res];
        // The differences are computed in int, so they cannot wrap. The strict less-than sends
        // ties to the greater index: {10, 20} with value 15 gives 1.
        if ((value - low) < (high - value)) {
            return res - 1;
        }
        return res;
    }

    /**
     * Gets the least element in the specified array.
     *
     * @param array The source array.
     * @return The least element in the specified array, or {@link Short#MAX_VALUE} if the array is empty.
     */
    public static short min(short[] array) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        // An empty array yields the identity for a minimum.
        if (array.length == 0) {
            return Short.MAX_VALUE;
        }

        short res = array[0];
        for (int i = 1; i < array.length; i++) {
            short v = array[i];
            if (v < res) {
                res = v;
            }
        }
        return res;
    }

    /**
     * Gets the least element in the specified array.
     *
     * @param array        The source array.
     * @param missingValue The value which should be used for distinguishing missing data.
     * @return The least element in the specified array.
     */
    public static short min(short[] array, short missingValue) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        int res = Short.MAX_VALUE + 1;
        for (short v : array) {
            if (v == missingValue) {
                continue;
            }
            if (v < res) {
                res = v;
            }
        }
        // If the array is empty or every element equals missingValue, res stays above
        // Short.MAX_VALUE and missingValue is returned.
        if (res > Short.MAX_VALUE) {
            return missingValue;
        }
        return (short) res;
    }

    /**
     * Gets the greatest element in the specified array.
     *
     * @param array The source array.
     * @return The greatest element in the specified array.
     */
    public static short max(short[] array) {
        return max(array, 0, array.length);
    }

    /**
     * Gets the greatest element in the specified array.
     *
     * @param array  The source array.
     * @param pos    The start index in the source array.
     * @param length The length of the segment of the source array to use.
     * @return The greatest element in the specified array, or {@link Short#MIN_VALUE} if the segment is empty.
     */
    public static short max(short[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        // An empty segment yields the identity for a maximum.
        if (length == 0) {
            return Short.MIN_VALUE;
        }

        short res = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; ++i) {
            short v = array[i];
            if (v > res) {
                res = v;
            }
        }
        return res;
    }

    /**
     * Gets the number of elements in the specified source array, where the element value is equal to the specified {@code value}.
     *
     * @param array The source array.
     * @param value The value to count occurrences for.
     * @return The number of occurrences of the specified value in the specified source array.
     */
    public static int count(short[] array, short value) {
        int res = 0;
        for (short v : array) {
            if (v == value) {
                ++res;
            }
        }
        return res;
    }

    /**
     * Creates a new array of the short elements starting from (and including) the specified {@code firstValue}, incrementing with step 1
     * and ending at (but not exceeding) the specified {@code lastValue}.
     *
     * @param firstValue The first element in the array.
     * @param lastValue  The last element in the array cannot exceed the {@code lastValue}.
     * @return A new array of the short elements starting from (and including) the specified {@code firstValue}, incrementing with step 1
     * and ending at (but not exceeding) the specified {@code lastValue}.
     */
    public static short[] create(short firstValue, short lastValue) {
        return create(firstValue, lastValue, (short) 1);
    }

    /**
     * Creates a new array of the short elements starting from (and including) the specified {@code firstValue}, incrementing with the specified {@code step}
     * and ending at (but not exceeding) the specified {@code lastValue}.
     *
     * @param firstValue The first element in the array.
     * @param lastValue  The last element in the array cannot exceed the {@code lastValue}.
     * @param step       The difference between successive values; can be positive or negative.
     * @return A new array of the short elements starting from (and including) the specified {@code firstValue}, incrementing with the specified {@code step}
     * and ending at (but not exceeding) the specified {@code lastValue}.
     */
    public static short[] create(short firstValue, short lastValue, short step) {
        // firstValue 2, lastValue 9, step 3 gives 7 / 3 + 1 = 3 elements: {2, 5, 8}. Truncation
        // keeps lastValue out unless it is reached exactly. A step of 0 throws
        // ArithmeticException. firstValue 5, lastValue 3, step 1 gives -1, and the allocation
        // throws NegativeArraySizeException.
        int count = (lastValue - firstValue) / step + 1;
        short[] res = new short[count];
        // Fast path for 0, 1, 2, ... that needs no running value.
        if (step == 1 && firstValue == 0) {
            for (int i = 0; i < res.length; i++) {
                res[i] = (short) i;
            }
        } else {
            // k is an int, so the running value does not wrap before each cast to short.
            for (int i = 0, k = firstValue; i < res.length; i++, k += step) {
                res[i] = (short) k;
            }
        }
        return res;
    }


    /**
     * Merges the elements of two arrays. The merging is performed such that the elements of the resulting array are in ascending order.
     * If an element value is contained in both of the arrays, then for the purpose of the resulting array it appears only once.
     *
     * @param sortedA The first array to merge. It has to be sorted in ascending order.
     * @param sortedB The second array to merge. It has to be sorted in ascending order.
     * @return A new array containing union of elements of the two specified arrays. The elements appear in ascending order.
     */
    public static short[] merge(short[] sortedA, short[] sortedB) {
        return merge(sortedA, 0, sortedA.length, sortedB, 0, sortedB.length);
    }

    /**
     * Merges the elements of two array segments. The merging is performed such that the elements of the resulting array are in ascending order.
     * If an element value is contained in both of the arrays, then for the purpose of the resulting array it appears only once.
     *
     * @param sortedA The first array serving input.
     * @param aPos    The start index of the segment in {@code sortedA}. Valid range: [0, {@code sortedA.length}).
     * @param aLength The length of the segment in {@code sortedA}. Valid range: [0, {@code sortedA.length} - {@code aPos}].
     * @param sortedB The second array serving input.
     * @param bPos    The start index of the segment in {@code sortedB}. Valid range: [0, {@code sortedB.length}).
     * @param bLength The length of the segment in {@code sortedB}. Valid range: [0, {@code sortedB.length} - {@code bPos}].
     * @return A new array containing the segments of the two arrays. The elements are in ascending order, duplicate elements are excluded.
     */
    public static short[] merge(short[] sortedA, int aPos, int aLength, short[] sortedB, int bPos, int bLength) {
        checkArg("a", sortedA, aPos, aLength);
        checkArg("b", sortedB, bPos, bLength);

        // Empty cases return early because countUniqueValues reads the first element of both
        // segments.
        if (aLength == 0 && bLength == 0) {
            return EMPTY_ARRAY;
        } else if (aLength == 0) {
            // A segment covering the whole array is returned as is, not copied, so the result can
            // alias the input.
            if (bPos == 0 && bLength == sortedB.length) {
                return sortedB;
            } else {
                short[] res = new short[bLength];
                ShortArrayUtils.arraycopy(sortedB, bPos, res, 0, bLength);
                return res;
            }
        } else if (bLength == 0) {
            if (aPos == 0 && aLength == sortedA.length) {
                return sortedA;
            } else {
                short[] res = new short[aLength];
                ShortArrayUtils.arraycopy(sortedA, aPos, res, 0, aLength);
                return res;
            }
        }

        int count = countUniqueValues(sortedA, aPos, aLength, sortedB, bPos, bLength);

        short[] res = new short[count];

        // a and b hold the pending head of each segment. An exhausted side is replaced by
        // Short.MAX_VALUE + 1, so the other side keeps winning the comparison.
        int a = sortedA[aPos];
        int b = sortedB[bPos];

        int k = 0;
        for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; ++k) {
            // When the heads are equal both sides advance, so a value present in both segments is
            // written once.
            boolean incI = a <= b;
            boolean incJ = b <= a;
            res[k] = (short) (incI ? a : b);

            if (incI) {
                a = (i < n) ? sortedA[i++] : Short.MAX_VALUE + 1;
            }
            if (incJ) {
                b = (j < m) ? sortedB[j++] : Short.MAX_VALUE + 1;
            }
        }

        // append the values still pending after both segments are exhausted
        if (k != count) {
            // The smaller head goes first, then the larger only if count leaves room. For A {1, 3}
            // and B {3}, the loop writes 1, both heads end as 3, count is 2, and one 3 is
            // appended.
            res[k++] = (short) (a < b ? a : b);
        }
        if (k != count) {
            res[k] = (short) (a > b ? a : b);
        }

        return res;
    }

    /**
     * Calculates the number of unique elements in the union of two arrays.
     *
     * @param sortedA The first array serving input.
     * @param aPos    The start index of the segment in {@code sortedA}. Valid range: [0, {@code sortedA.length}).
     * @param aLength The length of the segment in {@code sortedA}. Valid range: [0, {@code sortedA.length} - {@code aPos}].
     * @param sortedB The second array serving input.
     * @param bPos    The start index of the segment in {@code sortedB}. Valid range: [0, {@code sortedB.length}).
     * @param bLength The length of the segment in {@code sortedB}. Valid range: [0, {@code sortedB.length} - {@code bPos}].
     * @return The number of unique elements in the union of two arrays.
     */
    public static int countUniqueValues(short[] sortedA, int aPos, int aLength, short[] sortedB, int bPos, int bLength) {
        // Starts at 1 for the first emitted value and repeats merge's loop step for step. The two
        // must stay in step, because merge fills exactly this many slots. Both segments must be
        // non-empty, and no range check is done here.
        int res = 1;

        int a = sortedA[aPos];
        int b = sortedB[bPos];

        for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; ++res) {
            boolean incI = a <= b;
            boolean incJ = b <= a;

            if (incI) {
                a = (i < n) ? sortedA[i++] : Short.MAX_VALUE + 1;
            }
            if (incJ) {
                b = (j < m) ? sortedB[j++] : Short.MAX_VALUE + 1;
            }
        }
        // Two heads are still pending after the loop. Distinct heads add a second value, unless
        // one of them is the exhausted marker.
        if (a != b && a <= Short.MAX_VALUE && b <= Short.MAX_VALUE) {
            ++res;
        }
        assert res >= aLength;
        assert res >= bLength;

        return res;
    }

    public static Short[] box(short[] array) {
        Short[] res = new Short[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    /**
     * A null element throws NullPointerException on unboxing.
     */
    public static short[] unbox(Short[] array) {
        short[] res = new short[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    /**
     * Null elements become nullValue instead of failing.
     */
    public static short[] unbox(Short[] array, short nullValue) {
        short[] res = new short[array.length];
        for (int i = 0; i < array.length; i++) {
            Short value = array[i];
            res[i] = value == null ? nullValue : value;
        }
        return res;
    }

    public static void checkArg(String arrayName, short[] array, int pos, int length) {
        if (array == null) {
            throw new IllegalArgumentException(arrayName + " == null");
        }

        if (pos < 0) {
            throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
        }

        if (length < 0) {
            throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
        }

        // pos == array.length with length 0 passes, so an empty segment at the very end is valid.
        if (pos + length > array.length) {
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
        }
    }

    /**
     * This method either returns a new array of the specified {@code size} containing the first {@code size} values of {@code array}
     * or {@code array} itself, if the size of the array is equal to the desired size.
     *
     * @param array The source array.
     * @param size  The desired size of the new array.
     * @return A new array of the specified {@code size} containing the first {@code size} elements of {@code array}.
     */
    public static short[] resize(short[] array, int size) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        if (size < 0) {
            throw new IllegalArgumentException("size < 0");
        }

        // Size 0 gives the shared EMPTY_ARRAY, and an equal size returns the input itself.
        if (size == 0) {
            return EMPTY_ARRAY;
        }

        int oldSize = array.length;
        if (oldSize == size) {
            return array;
        }

        short[] res = new short[size];
        // Growing leaves the new tail zero. Shrinking keeps the first size elements.
        int preservedSize = (size < oldSize) ? size : oldSize;
        if (preservedSize > 0) {
            ShortArrayUtils.arraycopy(array, 0, res, 0, preservedSize);
        }

        return res;
    }

    /**
     * Copies all values from the source array into the destination array.
     *
     * @param src  The source array of the elements to be copied. It cannot be {@code null}.
     * @param dest The array to hold the copied elements.
     * @throws IllegalArgumentException is thrown if {@code src == null} or {@code dst == null} or {@code src.length != dst.length}.
     */
    public static void copy(short[] src, short[] dest) {
        if (src == null) {
            throw new IllegalArgumentException("src == null");
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest == null");
        }
        int srcLength = src.length;
        int dstLength = dest.length;
        // Lengths must match exactly, so a larger dest is rejected too.
        if (srcLength != dstLength) {
            throw new IllegalArgumentException("src.length != dst.length");
        }

        arraycopy(src, 0, dest, 0, srcLength);
    }


    /**
     * Joins the two specified arrays and returns a new array with the elements of both specified arrays.
     *
     * @param array1 The preceding array.
     * @param array2 The succeeding array.
     * @return A new array with the elements of both specified arrays.
     */
    public static short[] join(short[] array1, short[] array2) {
        // Both null gives null. A single null side still yields a fresh clone of the other, so the
        // result never aliases an input.
        if (array1 == null && array2 == null) {
            return null;
        }
        if (array1 == null) {
            return array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }

        short[] res = new short[array1.length + array2.length];
        ShortArrayUtils.arraycopy(array1, 0, res, 0, array1.length);
        ShortArrayUtils.arraycopy(array2, 0, res, array1.length, array2.length);

        return res;
    }

    /**
     * Joins the specified array of the arrays of the same type and returns a new array with the elements of all arrays.
     * {@code null} arrays are skipped.
     *
     * @param arrays The arrays to join.
     * @return A new array with the elements of all arrays.
     */
    public static short[] join(short[][] arrays) {
        if (arrays == null) {
            throw new IllegalArgumentException("arrays == null");
        }

        // Null entries are skipped both here and in the copy loop, so the sizes agree.
        short[] res = new short[countElements(arrays)];
        int j = 0;
        for (short[] array : arrays) {
            if (array != null) {
                ShortArrayUtils.arraycopy(array, 0, res, j, array.length);
                j += array.length;
            }
        }
        return res;
    }

    /**
     * Splits an array into the array of arrays of the short elements.
     *
     * @param array          The array to split.
     * @param maxArrayLength The maximum length of an array.
     * @return The array of arrays of the short elements.
     */
    public static short[][] split(short[] array, int maxArrayLength) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        // An array short enough is wrapped as is, not copied.
        if (array.length <= maxArrayLength) {
            return new short[][]{array};
        }

        // Length 10 with maxArrayLength 4 gives two full pieces and a rest of 2, so three arrays.
        int arrayCount = array.length / maxArrayLength;
        int restArrayLength = array.length % maxArrayLength;
        if (restArrayLength != 0) {
            ++arrayCount;
        }

        short[][] res = new short[arrayCount][];
        int n = array.length / maxArrayLength;
        for (int i = 0; i < n; i++) {
            short[] subArray = new short[maxArrayLength];
            ShortArrayUtils.arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);
            res[i] = subArray;
        }
        if (restArrayLength != 0) {
            short[] subArray = new short[restArrayLength];
            // The rest piece starts right after the full pieces: index 8 in the example above.
            ShortArrayUtils.arraycopy(array, (arrayCount - 1) * maxArrayLength, subArray, 0, restArrayLength);
            res[arrayCount - 1] = subArray;
        }

        return res;
    }

    /**
     * Ensures that the length of the specified {@code array} is at least {@code minCapacity}, resizing the array if necessary.
     * The new capacity is calculated as follows:
     * <code>
     * minCapacity * 3 / 2 + 1
     * </code>
     *
     * @param array       The array.
     * @param minCapacity The minimum capacity for the specified array.
     * @return The new, resized array or {@code array}, if the current capacity of {@code array} is at least {@code minCapacity}.
     */
    public static short[] ensureCapacity(short[] array, int minCapacity) {
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }

        if (array.length >= minCapacity) {
            return array;
        }

        // Grows by half for room to append: minCapacity 10 gives 16.
        int newCapacity = (minCapacity * 3) / 2 + 1;
        // For large minCapacity, minCapacity * 3 overflows int and the result falls below
        // minCapacity, so exactly minCapacity is used.
        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }

        short[] res = new short[newCapacity];
        ShortArrayUtils.arraycopy(array, 0, res, 0, array.length);

        return res;
    }

    /**
     * Calculates the total number of elements in the specified array of arrays.
     *
     * @param arrays The source array.
     * @return The total number of elements in the specified array of arrays.
     */
    public static int countElements(short[][] arrays) {
        if (arrays == null) {
            throw new IllegalArgumentException("arrays == null");
        }

        int res = 0;
        for (short[] array : arrays) {
            if (array != null) {
                res += array.length;
            }
        }
        return res;
    }

    /**
     * Returns a new array containing all the elements of the specified array.
     *
     * @param array  The array to copy its elements.
     * @return A new array containing all the elements of the specified array.
     */
    public static short[] copyOf(short[] array) {
        return copyOfRange(array, 0, array.length);
    }

    /**
     * Copies the specified range of the specified array into a new array.
     *
     * @param array  The array to copy.
     * @param pos    The start index of the range to be copied, inclusive.
     * @param length The length of the specified range.
     * @return A new array containing the specified range of the specified array.
     */
    public static short[] copyOfRange(short[] array, int pos, int length) {
        return copyOfRange(array, pos, length, length);
    }

    /**
     * Copies the specified range of the specified array into a new array.
     *
     * @param array       The array to copy.
     * @param pos         The start index of the range to be copied, inclusive.
     * @param length      The length of the specified range.
     * @param newCapacity The capacity of the new array.
     * @return A new array containing the specified range of the specified array.
     */
    public static short[] copyOfRange(short[] array, int pos, int length, int newCapacity) {
        // A capacity of 0 returns the shared empty array without reading array.
        if (newCapacity == 0) {
            return EMPTY_ARRAY;
        }

        // newCapacity may exceed length, and the extra tail stays zero.
        short[] res = new short[newCapacity];
        arraycopy(array, pos, res, 0, length);
        return res;
    }

    /**
     * Copies an array from the specified source array, beginning at the specified position, to the specified position of the destination array.
     * This method is NOT null-safe. Short ranges are copied element by element, longer ones with {@code System.arraycopy}.
     *
     * @param src     the source array.
     * @param srcPos  starting position in the source array.
     * @param dest    the destination array.
     * @param destPos starting position in the destination data.
     * @param length  the number of array elements to be copied.
     */
    public static void arraycopy(short[] src, int srcPos, short[] dest, int destPos, int length) {
        if (length > 10) {
            // System.arraycopy handles overlapping ranges in the same array itself.
            System.arraycopy(src, srcPos, dest, destPos, length);
        } else {
            // A move to a higher index within the same array copies from the end, so each source
            // element is read before it is overwritten. Copying {1, 2, 3, 0} forward by one would
            // give {1, 1, 1, 1}. Backwards it gives {1, 1, 2, 3}.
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
     * Reverses the order of the elements in the specified array.
     *
     * @param array The array to reverse.
     */
    public static void reverse(short[] array) {
        // With an odd length the middle element stays in place.
        for (int i = 0, n = array.length / 2, j = array.length - 1; i < n; i++, j--) {
            short temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }
}
