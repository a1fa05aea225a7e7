package nl.ixvodex.util;

/**
 * Utility class for byte[] arrays.<br/>
 */
public final class ByteArrayUtils {

	/**
	 * Shared empty result; it has no elements, so sharing it cannot leak writes.
	 */
	public static final byte[] EMPTY_ARRAY = new byte[0];

	public static final byte[][] EMPTY_JAGGED_ARRAY = new byte[0][];

	private ByteArrayUtils() {
	}

	/**
	 * Returns <code>true</code> if the specified arrays contain the same values
	 *
	 * @param a      the first array to be compared for equality
	 * @param aPos   position in a (inclusive) to start comparing
	 * @param aLength number of positions in a to use in comparing
	 * @param b      array to be compared for equality
	 * @param bPos   position in b (inclusive) to start comparing
	 * @param bLength number of positions in b to use in comparing
	 * @return <code>true</code> if arrays contain the same values
	 */
	public static boolean equals(final byte[] a, final int aPos, final int aLength, final byte[] b, final int bPos, final int bLength) {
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

		int i = aPos;
		int j = bPos;
		for (final int n = aPos + aLength; i < n; i++, j++)
			if (a[i] != b[j])
				return false;

		return true;
	}

	/**
	 * Returns the first index of a value in an array.
	 *
	 * @param array the array
	 * @param value the value to search in the array
	 * @return the first index of <code>value</code> in <code>array</code>
	 */
	public static int indexOf(final byte[] array, final byte value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Returns the first index of a value in an array.
	 *
	 * @param array  the array
	 * @param pos    start position in the array
	 * @param length number of elements in the array to search
	 * @param value  the value to search in the array
	 * @return the first index of <code>value</code> in <code>array</code>
	 */
	public static int indexOf(final byte[] array, final int pos, final int length, final byte value) {
		checkArg("array", array, pos, length);

		for (int i = pos, n = pos + length; i < n; i++)
			if (array[i] == value)
				return i;

		return -1;
	}

	/**
	 * Returns the last index of a value in an array.
	 *
	 * @param array  the array
	 * @param pos    start position in the array
	 * @param length number of elements in the array to search
	 * @param value  the value to search in the array
	 * @return the last index of <code>value</code> in <code>array</code>
	 */
	public static int lastIndexOf(final byte[] array, final int pos, final int length, final byte value) {
		checkArg("array", array, pos, length);

		for (int i = pos + length - 1; i >= pos; i--)
			if (array[i] == value)
				return i;

		return -1;
	}

	/**
	 * Returns the indices of each of the specified values into the array. A -1 is stored for non existing values. For
	 * each next element we continue the search after the index of the previous element. If the range array contain the
	 * same values in ascending order the algorithm runs in linear time.
	 *
	 * @param array  the array to search in
	 * @param values array of (ascending) values to search in the array
	 * @return int[] with indices of each value
	 */
	public static int[] indicesOf(final byte[] array, final byte[] values) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (values == null)
			throw new IllegalArgumentException("values == null");

		final int[] res = new int[values.length];
		int k = 0;

		for (int i = 0; i < res.length; i++) {
			// The search resumes just after the previous hit; once it fails, k stays -1 and the
			// next lookup falls back to a full scan from index 0. With ascending values and sorted
			// input each scan continues where the last ended, giving linear time.
			if (k != -1)
				k = indexOf(array, k, (array.length - k), values[i]);

			if (k == -1)
				k = indexOf(array, values[i]);

			res[i] = k;
			// Advancing past the hit means a repeated value in values finds its next occurrence
			// rather than the same index.
			if (k != -1)
				k++;
		}

		return res;
	}

	/**
	 * Searches the specified byte array of bytes for the specified value using the binary search algorithm. The array
	 * must be sorted (as by the {@link java.util.Arrays#sort(byte[])} method) prior to making this call. If it is not
	 * sorted, the results are undefined.
	 * <p/>
	 * <b>Notice</b>: No integer underflow/overflow checks are performed!
	 *
	 * @param sortedArray the sorted array to search in
	 * @param pos         position of the range
	 * @param length      number of elements in the range
	 * @param key         the value to be searched for
	 * @return index of the search key, if it is contained in the array within the specified range
	 */
	public static int binarySearch(final byte[] sortedArray, final int pos, final int length, final byte key) {
		checkArg("sortedArray", sortedArray, pos, length);

		int low = pos;
		int high = pos + length - 1;

		while (low <= high) {
			// Use unsigned shift -> avoid integer overflow issues
			final int mid = (low + high) >>> 1;
			final byte midVal = sortedArray[mid];

			if (midVal < key)
				low = mid + 1;
			else if (midVal > key)
				high = mid - 1;
			else
				return mid; // key found
		}

		// A miss returns -(insertionPoint + 1), always negative, so insertion point 0 still
		// differs from a hit at index 0.
		return -(low + 1); // key not found.
	}

	/**
	 * Returns the sum of all elements in an array
	 *
	 * @param array array to use in calculations
	 * @return sum of all array elements
	 */
	public static byte sum(final byte[] array) {
		return sum(array, 0, array.length);
	}

	/**
	 * Returns the sum of all values in the array range.
	 *
	 * @param array  array to be used
	 * @param pos    array range start position
	 * @param length array range length
	 * @return the sum of the range array values
	 */
	public static byte sum(final byte[] array, final int pos, final int length) {
		checkArg("array", array, pos, length);

		if (length == 0)
			return 0;

		byte res = array[pos];
		// The sum is kept as a byte and wraps on overflow; e.g. 100 + 100 yields -56.
		for (int i = pos + 1, n = pos + length; i < n; i++)
			res += array[i];

		return res;
	}

	/**
	 * Returns <code>true</code> if all the specified array elements are strictly ascending, <tt>i</tt> &lt; <tt>j</tt>.
	 * When an empty or one element array is given, <code>true</code> is returned.
	 *
	 * @param array array
	 * @return <code>true</code> if array is strictly ascending;<code>false</code> otherwise
	 */
	public static boolean isAscending(final byte[] array) {
		return isAscending(array, 0, array.length);
	}

	/**
	 * Returns <code>true</code> if all the specified array elements are strictly ascending, <tt>i</tt> &lt; <tt>j</tt>.
	 * When an empty or one element range is given, <code>true</code> is returned.
	 *
	 * @param array  array
	 * @param start  the first index to check
	 * @param length number of values to check
	 * @return <code>true</code> if array is strictly ascending;<code>false</code> otherwise
	 */
	public static boolean isAscending(final byte[] array, final int start, final int length) {
		checkArg("array", array, start, length);

		if (length <= 1)
			return true;

		byte lastValue = array[start];
		for (int i = start + 1, n = start + length; i < n; i++) {
			final byte v = array[i];
			if (v <= lastValue)
				return false;

			lastValue = v;
		}

		return true;
	}

	/**
	 * Returns <code>true</code> if all the specified array elements are ascending, <tt>i</tt> &lt;= <tt>j</tt>.
	 * When an empty or one element array is given, <code>true</code> is returned.
	 *
	 * @param array array
	 * @return <code>true</code> if array is ascending;<code>false</code> otherwise
	 */
	public static boolean isSorted(final byte[] array) {
		return isSorted(array, 0, array.length);
	}

	/**
	 * Returns <code>true</code> if all the specified array elements are ascending, <tt>i</tt> &lt;= <tt>j</tt>.
	 * When an empty or one element range is given, <code>true</code> is returned.
	 *
	 * @param array  array
	 * @param start  the first index to check
	 * @param length number of values to check
	 * @return <code>true</code> if array is ascending;<code>false</code> otherwise
	 */
	public static boolean isSorted(final byte[] array, final int start, final int length) {
		checkArg("array", array, start, length);

		if (length <= 1)
			return true;

		byte lastValue = array[start];
		for (int i = start + 1, n = start + length; i < n; i++) {
			final byte v = array[i];
			if (v < lastValue)
				return false;

			lastValue = v;
		}

		return true;
	}

	/**
	 * Creates a new array with selected elements.
	 *
	 * @param array   array to select elements from
	 * @param indices the element indices in the new array
	 * @return new array with selected elements
	 */
	public static byte[] select(final byte[] array, final int[] indices) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (indices == null)
			throw new IllegalArgumentException("indices == null");

		if (indices.length == 0)
			return EMPTY_ARRAY;

		final byte[] res = new byte[indices.length];

		for (int i = 0; i < res.length; i++)
			res[i] = array[indices[i]];

		return res;
	}

	/**
	 * Creates a new array with selected elements excluded.
	 *
	 * @param array   array to select elements from
	 * @param indices the excluded element indices from array
	 * @return new array with selected elements excluded.
	 */
	public static byte[] remove(final byte[] array, final int[] indices) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (indices == null)
			throw new IllegalArgumentException("indices == null");

		if (array.length == 0)
			return EMPTY_ARRAY;

		// Returns the input array itself, not a copy, when nothing is removed.
		if (indices.length == 0)
			return array;

		// A fresh int array starts at 0, so every slot not set to -1 is kept.
		final int[] markedIndices = new int[array.length];
		final int numRemove = createMarkedIndices(indices, array.length, markedIndices);

		final byte[] res = new byte[array.length - numRemove];
		int count = 0;
		for (int i = 0, n = markedIndices.length; i < n; i++) {
			if (markedIndices[i] != -1) {
				res[count] = array[i];
				count++;
			}
		}

		return res;
	}

	/**
	 * Sets res[rowIndex] to -1 for every in-range index and returns how many were marked.
	 * Out-of-range indices are ignored; a repeated index marks one slot and is counted once.
	 */
	private static int createMarkedIndices(final int[] rowIndices, final int numRows, final int[] res) {
		int count = 0;

		for (final int rowIndex : rowIndices) {
			if (rowIndex >= 0 && rowIndex <= numRows - 1 && res[rowIndex] != -1) {
				res[rowIndex] = -1;
				count++;
			}
		}

		return count;
	}

	/**
	 * Increments all elements of a source array with a given value.
	 *
	 * @param array  the source array
	 * @param value  the value to increment
	 */
	public static void increment(final byte[] array, final byte value) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		increment(array, 0, array.length, value);
	}

	/**
	 * Increments all elements of an array or range with a given value.
	 * Values are replaced in the source array.
	 *
	 * @param array  the array
	 * @param pos    array range start position
	 * @param length array range length
	 * @param value  the value to increment with
	 */
	public static void increment(final byte[] array, final int pos, final int length, final byte value) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (value == 0)
			return;

		// The range is not checked beyond null, and each element wraps on byte overflow.
		for (int i = pos, n = pos + length; i < n; i++)
			array[i] += value;
	}

	/**
	 * Removes duplicate elements from a sorted array. If the specified array does not contain duplicate values the same
	 * array is returned, if the array does contain duplicate values a new array is created that does not contain
	 * duplicate values.
	 *
	 * @param sortedArray a sorted array
	 * @return the specified array if it does not contain duplicates, the same array without duplicates otherwise
	 * @see #containsDuplicates(byte[])
	 */
	public static byte[] removeDuplicates(final byte[] sortedArray) {
		if (sortedArray == null)
			throw new IllegalArgumentException("sortedArray == null");

		if (sortedArray.length <= 1)
			return sortedArray;

		// The direction, ascending or descending, is fixed by the first pair of differing values,
		// and later pairs must agree with it, so descending sorted input is accepted too.
		int determinationIndex = -1;
		boolean ascending = true;
		byte lastValue = sortedArray[0];
		int size = 1;
		for (int i = 1; i < sortedArray.length; i++) {
			final byte value = sortedArray[i];
			if (value != lastValue) {
				if (determinationIndex == -1) {
					ascending = value > lastValue;
					determinationIndex = i;
				} else if (ascending && value < lastValue || !ascending && value > lastValue)
					throw new IllegalArgumentException("array is not sorted"
							+ ", array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1]
							+ " array[" + determinationIndex + "] = " + sortedArray[determinationIndex]
							+ " array[" + (i - 1) + "] = " + sortedArray[i - 1]
							+ " array[" + i + "] = " + sortedArray[i]);

				// Compacts unique values to the front of the input in place, so the caller's array
				// is modified even when a new, shorter copy is returned.
				if (i != size)
					sortedArray[size] = value;

				size++;
				lastValue = value;
			}
		}

		// No duplicates found -> return same array
		if (sortedArray.length == size)
			return sortedArray;

		return resize(sortedArray, size);
	}

	/**
	 * Removes all elements with the specified value from an array. If the specified array does not contain elements
	 * with the specified value, the same array is returned.
	 *
	 * @param array an array
	 * @param v     the value
	 * @return the specified array if it does not contain the value, the array without the value otherwise
	 * @see #removeDuplicates(byte[])
	 * @see #contains(byte[], byte)
	 */
	public static byte[] removeAll(final byte[] array, final byte v) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (array.length == 0)
			return array;

		int size = 0;
		for (int i = 0; i < array.length; i++) {
			final byte value = array[i];
			if (value != v) {
				// Compaction happens in place; when the value occurs, the input array is left with
				// shifted contents past its new logical size.
				if (i != size)
					array[size] = value;

				size++;
			}
		}

		// Value not found -> return same array
		if (array.length == size)
			return array;

		return resize(array, size);
	}

	/**
	 * Returns <code>true</code> if the specified sorted array contains duplicate values, <code>false</code> otherwise.
	 *
	 * @param sortedArray a sorted array
	 * @return <code>true</code> if the specified sorted array contains duplicate values
	 * @see #removeDuplicates(byte[])
	 */
	public static boolean containsDuplicates(final byte[] sortedArray) {
		if (sortedArray == null)
			throw new IllegalArgumentException("sortedArray == null");

		if (sortedArray.length <= 1)
			return false;

		int determinationIndex = -1;
		boolean ascending = true;
		byte lastValue = sortedArray[0];

		for (int i = 1; i < sortedArray.length; i++) {
			final byte value = sortedArray[i];
			if (value == lastValue)
				return true;

			// Direction is set by the first differing pair, as in removeDuplicates; an unsorted
			// array can still report true if a duplicate appears before the disorder is reached.
			if (determinationIndex == -1) {
				ascending = value > lastValue;
				determinationIndex = i;
			} else if (ascending && value < lastValue || !ascending && value > lastValue)
				throw new IllegalArgumentException("array is not sorted"
						+ ", array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1]
						+ " array[" + determinationIndex + "] = " + sortedArray[determinationIndex]
						+ " array[" + (i - 1) + "] = " + sortedArray[i - 1]
						+ " array[" + i + "] = " + sortedArray[i]);

			lastValue = value;
		}

		return false;
	}

	/**
	 * Returns <code>true</code> if the specified value exists in the array
	 *
	 * @param array the array
	 * @param value the value
	 * @return <code>true</code> if <code>value</code> exists in <code>array</code>
	 */
	public static boolean contains(final byte[] array, final byte value) {
		return indexOf(array, value) != -1;
	}

	/**
	 * Searches the specified byte array of bytes for the closest specified value using the binary search algorithm.
	 * If the array does not exactly contain the search value, the index of the closest value in the array is returned.
	 * The array must be sorted (as by the {@link java.util.Arrays#sort(byte[])} method) prior to making this call.
	 * If it is not sorted, the results are undefined.
	 *
	 * @param sortedArray the sorted array to search in
	 * @param value       the value to be searched for
	 * @return index of the closest key in the array
	 */
	public static int binarySearchClosest(final byte[] sortedArray, final byte value) {
		return binarySearchClosest(sortedArray, 0, sortedArray.length, value);
	}

	/**
	 * Searches the specified sub range of a byte array of bytes for the closest specified value using the binary search algorithm.
	 * If the array does not exactly contain the search value, the index of the closest value in the array is returned.
	 * The array must be sorted (as by the {@link java.util.Arrays#sort(byte[])} method) prior to making this call.
	 * If it is not sorted, the results are undefined.
	 *
	 * @param sortedArray the sorted array to search in
	 * @param pos         position of the range
	 * @param length      number of elements in the range
	 * @param value       the value to be searched for
	 * @return index of the closest key in the range
	 */
	public static int binarySearchClosest(final byte[] sortedArray, final int pos, final int length, final byte value) {
		// An empty range gives -1, and a single-element range returns pos without checking the
		// arguments or the value.
		if (length == 0)
			return -1;

		if (length == 1)
			return pos;

		assert isSorted(sortedArray, pos, length);

		int res = binarySearch(sortedArray, pos, length, value);
		if (res >= 0)
			return res;

		// Decodes the insertion point from binarySearch's -(insertionPoint + 1) encoding.
		res = -(res + 1);
		if (res == pos + length)
			return pos + length - 1;

		if (res == pos)
			return pos;

		final byte low = sortedArray[res - 1];
		final byte high = sortedArray[res];

		// Computed in int, so the byte difference cannot overflow; on a tie the higher index is
		// returned. E.g. in {2,6}, searching 4 gives index 1.
		if (value - low < high - value)
			return res - 1;

		return res;
	}

	/**
	 * Returns the minimum value in the array or MAX_VALUE for an empty array.
	 *
	 * @param array the array
	 * @return the minimum value of the array
	 */
	public static byte min(final byte[] array) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (array.length == 0)
			return Byte.MAX_VALUE;

		byte res = array[0];

		for (int i = 1; i < array.length; i++) {
			final byte v = array[i];
			if (v < res)
				res = v;
		}

		return res;
	}

	/**
	 * Returns the minimum value in the array, or the missing value when no other value is found.
	 *
	 * @param array        the array
	 * @param missingValue a missing value which should not be used in the calculation
	 * @return the minimum value of the array
	 */
	public static byte min(final byte[] array, final byte missingValue) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		byte res = Byte.MAX_VALUE;

		for (final byte v : array)
			if (v != missingValue && v < res)
				res = v;

		// A real minimum of MAX_VALUE is indistinguishable from no value found, so it is reported
		// as missingValue too.
		if (res == Byte.MAX_VALUE)
			return missingValue;

		return res;
	}

	/**
	 * Returns the maximum value in the array or MIN_VALUE for an empty array.
	 *
	 * @param array the array
	 * @return the maximum value of the array
	 */
	public static byte max(final byte[] array) {
		return max(array, 0, array.length);
	}

	/**
	 * Returns the maximum value in the array range or MIN_VALUE for an empty range.
	 *
	 * @param array  array to be used
	 * @param pos    array range start position
	 * @param length array range length
	 * @return the maximum value of the array
	 */
	public static byte max(final byte[] array, final int pos, final int length) {
		checkArg("array", array, pos, length);

		if (length == 0)
			return Byte.MIN_VALUE;

		byte res = array[pos];

		for (int i = pos + 1, n = pos + length; i < n; i++) {
			final byte v = array[i];
			if (v > res)
				res = v;
		}

		return res;
	}

	/**
	 * Returns the number of occurrences of a number in a one dimensional array.
	 *
	 * @param array array from which the amount is determined
	 * @param value looked for number
	 * @return amount
	 */
	public static int count(final byte[] array, final byte value) {
		return count(array, 0, array.length, value);
	}

	/**
	 * Returns the number of occurrences of a number in a one dimensional array or range.
	 *
	 * @param array  array
	 * @param pos    array range start position
	 * @param length array range length
	 * @param value  value
	 * @return the number of occurrences of the value in the array
	 */
	public static int count(final byte[] array, final int pos, final int length, final byte value) {
		// Unlike the other range methods, the arguments are not checked here, so a bad range
		// causes an index error instead of IllegalArgumentException.
		int res = 0;

		for (int i = pos, n = pos + length; i < n; i++)
			if (array[i] == value)
				res++;

		return res;
	}

	/**
	 * Creates an array with values from <code>firstValue</code> till <code>lastValue</code> with step 1.
	 *
	 * @param firstValue first value
	 * @param lastValue  last value
	 * @return new array
	 */
	public static byte[] create(final byte firstValue, final byte lastValue) {
		return create(firstValue, lastValue, (byte) 1);
	}

	/**
	 * Creates an array with values from <code>firstValue</code> till <code>lastValue</code> with step <code>step</code>
	 *
	 * @param firstValue first value
	 * @param lastValue  last value
	 * @param step       step
	 * @return new array
	 */
	public static byte[] create(final byte firstValue, final byte lastValue, final byte step) {
		// The count includes both ends; e.g. 2..10 with step 3 gives (8 / 3) + 1 = 3 values: 2, 5,
		// 8. A step of zero throws ArithmeticException, and a last value below the first with a
		// positive step gives a negative size.
		final int count = (lastValue - firstValue) / step + 1;
		final byte[] res = new byte[count];

		// Fast loop
		if (step == 1 && firstValue == 0) {
			for (int i = 0; i < res.length; i++)
				res[i] = (byte) i;

			return res;
		}

		// Normal loop
		for (int i = 0, k = firstValue; i < res.length; i++, k += step) {
			res[i] = (byte) k;
		}

		return res;
	}

	/**
	 * Sort merge two sorted arrays into a new array without duplicates
	 *
	 * @param sortedA sorted array A
	 * @param sortedB sorted array B
	 * @return merged resulting array
	 */
	public static byte[] merge(final byte[] sortedA, final byte[] sortedB) {
		return merge(sortedA, 0, sortedA.length, sortedB, 0, sortedB.length);
	}

	/**
	 * Sort merge two sorted arrays into a new array without duplicates
	 *
	 * @param sortedA sorted array A
	 * @param aPos    position in a (inclusive) to start comparing
	 * @param aLength number of positions in a to use in comparing
	 * @param sortedB sorted array B
	 * @param bPos    position in b (inclusive) to start comparing
	 * @param bLength number of positions in b to use in comparing
	 * @return merged resulting array
	 */
	public static byte[] merge(final byte[] sortedA, final int aPos, final int aLength, final byte[] sortedB, final int bPos, final int bLength) {
		checkArg("a", sortedA, aPos, aLength);
		checkArg("b", sortedB, bPos, bLength);

		if (aLength == 0 && bLength == 0)
			return EMPTY_ARRAY;

		if (aLength == 0) {
			// A zero-length range on one side returns the other array itself when its range covers
			// it entirely, so callers may get back their own input rather than a copy.
			if (bPos == 0 && bLength == sortedB.length)
				return sortedB;

			final byte[] res = new byte[bLength];
			arraycopy(sortedB, bPos, res, 0, bLength);
			return res;
		}

		if (bLength == 0) {
			if (aPos == 0 && aLength == sortedA.length)
				return sortedA;

			final byte[] res = new byte[aLength];
			arraycopy(sortedA, aPos, res, 0, aLength);
			return res;
		}

		final int count = countUniqueValues(sortedA, aPos, aLength, sortedB, bPos, bLength);
		final byte[] res = new byte[count];

		byte a, b;
		a = sortedA[aPos];
		b = sortedB[bPos];
		int k = 0;
		// Exhausted inputs are padded with Byte.MAX_VALUE, so a genuine MAX_VALUE in the data is
		// indistinguishable from the end marker; the count from countUniqueValues bounds how many
		// slots get written.
		for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; ) {
			// When a equals b both sides advance, which drops the duplicate; e.g. {1,3} and {3,4}
			// give {1,3,4}.
			final boolean incI = (a <= b);
			final boolean incJ = (b <= a);

			res[k] = incI ? a : b;

			if (incI)
				a = i < n ? sortedA[i++] : Byte.MAX_VALUE;
			if (incJ)
				b = j < m ? sortedB[j++] : Byte.MAX_VALUE;
			k++;
		}

		// The loop ends once both index ranges are used up, so up to two pending values in a and b
		// may remain; they are written smaller first.
		if (k != count)
			res[k++] = a < b ? a : b;

		if (k != count)
			res[k] = a > b ? a : b;

		return res;
	}

	/**
	 * Counts distinct values in the union of two sorted ranges, stepping exactly like merge so the
	 * two always agree on the result length. Both ranges must be non-empty, since the first
	 * element of each is read unconditionally.
	 */
	public static int countUniqueValues(final byte[] sortedA, final int aPos, final int aLength, final byte[] sortedB, final int bPos, final int bLength) {
		int res = 1;
		byte a, b;
		a = sortedA[aPos];
		b = sortedB[bPos];
		for (int i = aPos + 1, j = bPos + 1, n = aPos + aLength, m = bPos + bLength; i < n || j < m; ) {
			final boolean incI = (a <= b);
			final boolean incJ = (b <= a);

			if (incI)
				a = i < n ? sortedA[i++] : Byte.MAX_VALUE;
			if (incJ)
				b = j < m ? sortedB[j++] : Byte.MAX_VALUE;
			res++;
		}

		// After the loop one of a or b may still hold an unemitted value; a second distinct one
		// counts only when neither is the MAX_VALUE end marker.
		if (a != b && a != Byte.MAX_VALUE && b != Byte.MAX_VALUE)
			res++;

		assert res >= aLength;
		assert res >= bLength;

		return res;
	}

	public static Byte[] box(final byte[] array) {
		final Byte[] res = new Byte[array.length];

		for (int i = 0; i < array.length; i++)
			res[i] = array[i];

		return res;
	}

	public static byte[] unbox(final Byte[] array) {
		final byte[] res = new byte[array.length];

		for (int i = 0; i < array.length; i++)
			res[i] = array[i];

		return res;
	}

	public static byte[] unbox(final Byte[] array, final byte nullValue) {
		final byte[] res = new byte[array.length];

		for (int i = 0; i < array.length; i++) {
			final Byte value = array[i];
			res[i] = value == null ? nullValue : value;
		}

		return res;
	}

	public static void checkArg(final String arrayName, final byte[] array, final int pos, final int length) {
		if (array == null)
			throw new IllegalArgumentException(arrayName + " == null");

		if (pos < 0)
			throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");

		if (length < 0)
			throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");

		if (pos + length > array.length)
			throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
	}

	public static byte[] resize(final byte[] array, final int size) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (size < 0)
			throw new IllegalArgumentException("size < 0");

		// Size 0 always returns the shared EMPTY_ARRAY, and an unchanged size returns the input
		// itself.
		if (size == 0)
			return EMPTY_ARRAY;

		final int oldSize = array.length;
		if (oldSize == size)
			return array;

		final byte[] res = new byte[size];

		final int preservedSize = size < oldSize ? size : oldSize;
		if (preservedSize > 0)
			arraycopy(array, 0, res, 0, preservedSize);

		return res;
	}

	public static void copy(final byte[] src, final byte[] dest) {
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

	public static byte[] join(final byte[] array1, final byte[] array2) {
		// When only one input is null, the other is cloned, so the result never aliases an input.
		if (array1 == null && array2 == null)
			return null;

		if (array1 == null)
			return array2.clone();

		if (array2 == null)
			return array1.clone();

		final byte[] res = new byte[array1.length + array2.length];

		arraycopy(array1, 0, res, 0, array1.length);
		arraycopy(array2, 0, res, array1.length, array2.length);

		return res;
	}

	public static byte[] join(final byte[][] arrays) {
		if (arrays == null)
			throw new IllegalArgumentException("arrays == null");

		final byte[] res = new byte[countElements(arrays)];

		for (int i = 0, j = 0; i < arrays.length; i++) {
			final byte[] array = arrays[i];
			if (array != null) {
				arraycopy(array, 0, res, j, array.length);
				j += array.length;
			}
		}

		return res;
	}

	public static byte[][] split(final byte[] array, final int maxArrayLength) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (array.length == 0)
			return EMPTY_JAGGED_ARRAY;

		// A zero or negative maxArrayLength is not rejected; for a non-empty array it fails with
		// an ArithmeticException in the division.
		if (array.length <= maxArrayLength)
			return new byte[][]{array};

		int arrayCount = array.length / maxArrayLength;
		final int restArrayLength = array.length % maxArrayLength;
		if (restArrayLength != 0)
			arrayCount++;

		final byte[][] res = new byte[arrayCount][];

		// Full chunks come first; any remainder forms a shorter last chunk, e.g. 10 bytes with max
		// 4 give 4, 4, 2.
		for (int i = 0, n = array.length / maxArrayLength; i < n; i++) {
			final byte[] subArray = new byte[maxArrayLength];

			arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);

			res[i] = subArray;
		}

		if (restArrayLength != 0) {
			final byte[] subArray = new byte[restArrayLength];

			arraycopy(array, (arrayCount - 1) * maxArrayLength, subArray, 0, restArrayLength);

			res[arrayCount - 1] = subArray;
		}

		return res;
	}

	/**
	 * Ensures that the given MIN_CAPACITY can be stored in the array. If the given array has not enough length the
	 * array is grown to the given size.
	 *
	 * @param array       array
	 * @param minCapacity min capacity of the array
	 * @return array with at least of length minCapacity
	 */
	public static byte[] ensureCapacity(final byte[] array, final int minCapacity) {
		if (array == null)
			throw new IllegalArgumentException("array == null");

		if (array.length >= minCapacity)
			return array;

		// Grows by about 1.5 times to spread the cost of repeated calls; e.g. 10 becomes 16. If
		// the multiplication overflows to a smaller value, the exact minimum is used.
		int newCapacity = ((minCapacity * 3) / 2) + 1;
		if (newCapacity < minCapacity)
			newCapacity = minCapacity;

		final byte[] res = new byte[newCapacity];
		arraycopy(array, 0, res, 0, array.length);
		return res;
	}

	public static int countElements(final byte[][] arrays) {
		if (arrays == null)
			throw new IllegalArgumentException("arrays == null");

		int res = 0;

		for (final byte[] array : arrays)
			if (array != null)
				res += array.length;

		return res;
	}

	public static byte[] copyOf(final byte[] array) {
		return copyOfRange(array, 0, array.length);
	}

	public static byte[] copyOfRange(final byte[] array, final int pos, final int length) {
		return copyOfRange(array, pos, length, length);
	}

	public static byte[] copyOfRange(final byte[] array, final int pos, final int length, final int newCapacity) {
		// newCapacity may exceed length; the extra tail is left as zeros.
		if (newCapacity == 0)
			return EMPTY_ARRAY;

		final byte[] res = new byte[newCapacity];
		arraycopy(array, pos, res, 0, length);
		return res;
	}

	/**
	 * Arrays longer than 5 go to System.arraycopy; shorter ones are copied by hand, and only that
	 * path handles an overlapping copy within one array itself.
	 */
	public static void arraycopy(final byte[] src, final int srcPos, final byte[] dest, final int destPos, final int length) {
		if (length > 5) {
			System.arraycopy(src, srcPos, dest, destPos, length);
			return;
		}

		// When source and destination share an array and the target starts later, copying front to
		// back would overwrite elements before they are read, so this copies back to front.
		if (src == dest && destPos > srcPos) {
			for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--)
				dest[j] = src[i];

			return;
		}

		for (int i = srcPos, j = destPos, n = srcPos + length; i < n; i++, j++)
			dest[j] = src[i];

	}

	public static byte[] getUniqueValues(final byte[] values, final int pos, final int length) {
		checkArg("values", values, pos, length);

		if (length == 0)
			return EMPTY_ARRAY;

		// The set is created only once a second distinct value appears, so a constant range skips
		// it and returns a single element.
		IntSet set = null;
		final byte firstValue = values[pos];
		for (int i = pos + 1, n = pos + length; i < n; i++) {
			final byte value = values[i];
			if (firstValue != value) {
				if (set == null) {
					set = new IntSet();
					set.add(firstValue);
				}
				set.add(value);
			}
		}

		if (set == null)
			return new byte[]{firstValue};

		// The order of the returned values follows IntSet.toArray, not the input order.
		return ArrayConversionUtils.toByteArray(set.toArray());
	}

	public static void reverse(final byte[] array) {
		// Switch elements
		for (int i = 0, n = array.length / 2, j = array.length - 1; i < n; i++, j--) {
			final byte temp = array[j];
			array[j] = array[i];
			array[i] = temp;
		}
	}

}
