/*
 * Static helpers for char arrays: range searches, sort checks, compaction, resizing, splitting,
 * joining, boxing and copying. Most range methods first call checkArg, which rejects a null array
 * or a pos/length pair outside the array with IllegalArgumentException. removeDuplicates and
 * removeAll overwrite the input in place, then return it or a shrunk copy made by resize. Array
 * copies go through the local arraycopy.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class CharArrayUtils {
    /**
     * A shared zero-length result that resize, select and copyOfRange return instead of
     * allocating.
     */
    public static final char[] EMPTY_ARRAY = new char[0];

    private CharArrayUtils() {
    }

    /**
     * Null arrays compare equal only to each other, and bounds are checked only when both arrays
     * are non-null. The same array at the same position skips the element loop.
     */
    public static boolean equals(char[] a, int aPos, int aLength, char[] b, int bPos, int bLength) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        checkArg("a", a, aPos, aLength);
        checkArg("b", b, bPos, bLength);
        if (aLength != bLength) return false;
        if (a == b && aPos == bPos) return true;
        for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++) {
            if (a[i] != b[j]) return false;
        }
        return true;
    }

    public static int indexOf(char[] array, char value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns an absolute index into the array, not an offset from pos, or -1 when there is no
     * match.
     */
    public static int indexOf(char[] array, int pos, int length, char value) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos + length; i < n; i++) {
            if (array[i] == value) return i;
        }
        return -1;
    }

    public static int indexOfWhitespace(char[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos + length; i < n; i++) {
            if (Character.isWhitespace(array[i])) return i;
        }
        return -1;
    }

    public static int indexOfNonWhitespace(char[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos + length; i < n; i++) {
            if (!Character.isWhitespace(array[i])) return i;
        }
        return -1;
    }

    public static int indexOfNot(char[] array, char value) {
        return indexOfNot(array, 0, array.length, value);
    }

    public static int indexOfNot(char[] array, int pos, int length, char value) {
        checkArg("array", array, pos, length);
        for (int i = pos, n = pos + length; i < n; i++) {
            if (array[i] != value) return i;
        }
        return -1;
    }

    public static int lastIndexOf(char[] array, char value) {
        return lastIndexOf(array, 0, array.length, value);
    }

    /**
     * Scans from the end of the range back to pos, so the highest matching index wins.
     */
    public static int lastIndexOf(char[] array, int pos, int length, char value) {
        checkArg("array", array, pos, length);
        for (int i = pos + length - 1; i >= pos; i--) {
            if (array[i] == value) return i;
        }
        return -1;
    }

    /**
     * For each value, searches forward from one past the previous hit and falls back to a search
     * of the whole array when that fails. For array "abca" and values "cb": c is found at 2, b is
     * not found from 3, so the full search gives 1, and the result is {2, 1}. A value absent
     * everywhere leaves -1, and the next value is then searched from the start.
     */
    public static int[] indicesOf(char[] array, char[] values) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (values == null) throw new IllegalArgumentException("values == null");
        final int[] res = new int[values.length];
        int k = 0;
        for (int i = 0; i < res.length; i++) {
            if (k != -1) k = indexOf(array, k, array.length - k, values[i]);
            if (k == -1) k = indexOf(array, values[i]);
            res[i] = k;
            if (k != -1) k++;
        }
        return res;
    }

    /**
     * Returns an absolute index when the key is found. Otherwise it returns -(insertion point +
     * 1), with the insertion point also absolute. For the range {'b','d'} at pos 3 and key 'c',
     * low ends at 4 and the result is -5.
     */
    public static int binarySearch(char[] sortedArray, int pos, int length, char key) {
        checkArg("sortedArray", sortedArray, pos, length);
        int low = pos;
        int high = pos + length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            final char midVal = sortedArray[mid];
            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1); // key not found.
    }

    public static char sum(char[] array) {
        return sum(array, 0, array.length);
    }

    /**
     * Adds in char arithmetic, so the total wraps modulo 65536; an empty range gives 0.
     */
    public static char sum(char[] array, int pos, int length) {
        checkArg("array", array, pos, length);
        if (length == 0) return 0;
        char res = array[pos];
        for (int i = pos + 1, n = pos + length; i < n; i++) {
            res += array[i];
        }
        return res;
    }

    public static boolean isAscending(char[] array) {
        return isAscending(array, 0, array.length);
    }

    /**
     * Requires each element to be strictly greater than the one before, so equal neighbours return
     * false; isSorted allows them.
     */
    public static boolean isAscending(char[] array, int start, int length) {
        checkArg("array", array, start, length);
        // Tests the given range length, so a range of length 0 or 1 returns without a read.
        if (length <= 1) return true;
        char lastValue = array[start];
        for (int i = start + 1, n = start + length; i < n; i++) {
            final char v = array[i];
            if (v <= lastValue) {
                return false;
            }
            lastValue = v;
        }
        return true;
    }

    public static boolean isSorted(char[] array) {
        return isSorted(array, 0, array.length);
    }

    /**
     * Non-strict: only a drop below the previous element fails.
     */
    public static boolean isSorted(char[] array, int start, int length) {
        checkArg("array", array, start, length);
        if (length <= 1) return true;
        char lastValue = array[start];
        for (int i = start + 1, n = start + length; i < n; i++) {
            final char v = array[i];
            if (v < lastValue) {
                return false;
            }
            lastValue = v;
        }
        return true;
    }

    /**
     * Gathers array[indices[i]] into a new array in index order. Indices may repeat, and an empty
     * index list returns the shared EMPTY_ARRAY.
     */
    public static char[] select(char[] array, int[] indices) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (indices == null) throw new IllegalArgumentException("indices == null");
        if (indices.length == 0) return EMPTY_ARRAY;
        char[] res = new char[indices.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = array[indices[i]];
        }
        return res;
    }

    /**
     * Adds value to every element in place, wrapping modulo 65536. A zero value returns without
     * touching the array.
     */
    public static void increment(char[] array, char value) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (value == 0) return;
        for (int i = 0; i < array.length; i++) {
            array[i] += value;
        }
    }

    /**
     * Accepts ascending or descending input: the first pair of differing neighbours fixes the
     * direction, and a later step the other way throws. Distinct values are compacted to the front
     * in place, so the caller's array changes; {1,1,2,3,3} becomes {1,2,3,3,3} and resize returns
     * a new length-3 copy. An array with no duplicates is returned itself.
     */
    public static char[] removeDuplicates(char[] sortedArray) {
        if (sortedArray == null) throw new IllegalArgumentException("sortedArray == null");
        if (sortedArray.length <= 1) return sortedArray;
        int determinationIndex = -1;
        boolean ascending = true;
        char lastValue = sortedArray[0];
        int size = 1;
        for (int i = 1; i < sortedArray.length; i++) {
            final char value = sortedArray[i];
            if (value != lastValue) {
                if (determinationIndex == -1) {
                    ascending = value > lastValue;
                    determinationIndex = i;
                } else if ((ascending && value < lastValue) || (!ascending && value > lastValue)) {
                    throw new IllegalArgumentException("array is not sorted" +
                        ", array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1] +
                        " array[" + determinationIndex + "] = " + sortedArray[determinationIndex] +
                        " array[" + (i - 1) + "] = " + sortedArray[i - 1] +
                        " array[" + i + "] = " + sortedArray[i]);
                }
                if (i != size) sortedArray[size] = value;
                size++;
                lastValue = value;
            }
        }
        if (sortedArray.length == size) return sortedArray;
        return resize(sortedArray, size);
    }

    /**
     * Moves the elements not equal to v to the front in place, keeping their order. Returns the
     * array itself if nothing was removed, or a resized copy otherwise.
     */
    public static char[] removeAll(char[] array, char v) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (array.length == 0) return array;
        int size = 0;
        for (int i = 0; i < array.length; i++) {
            final char value = array[i];
            if (value != v) {
                if (i != size) array[size] = value;
                size++;
            }
        }
        if (array.length == size) return array;
        return resize(array, size);
    }

    /**
     * Detects duplicates only as equal neighbours, which is why the input must be sorted.
     * Direction is detected and checked as in removeDuplicates, but the first equal pair returns
     * true before any later ordering error is seen.
     */
    public static boolean containsDuplicates(char[] sortedArray) {
        if (sortedArray == null) throw new IllegalArgumentException("sortedArray == null");
        if (sortedArray.length <= 1) return false;
        int determinationIndex = -1;
        boolean ascending = true;
        char lastValue = sortedArray[0];
        for (int i = 1; i < sortedArray.length; i++) {
            final char value = sortedArray[i];
            if (value == lastValue) {
                return true;
            }
            if (determinationIndex == -1) {
                ascending = value > lastValue;
                determinationIndex = i;
            } else if ((ascending && value < lastValue) || (!ascending && value > lastValue)) {
                throw new IllegalArgumentException("array is not sorted" +
                    ", array[" + (determinationIndex - 1) + "] = " + sortedArray[determinationIndex - 1] +
                    " array[" + determinationIndex + "] = " + sortedArray[determinationIndex] +
                    " array[" + (i - 1) + "] = " + sortedArray[i - 1] +
                    " array[" + i + "] = " + sortedArray[i]);
            }
            lastValue = value;
        }
        return false;
    }

    public static boolean contains(char[] array, char value) {
        return indexOf(array, value) != -1;
    }

    /**
     * Returns the index of the element nearest to value, or -1 for an empty array; the sortedness
     * assert runs only with assertions enabled. On a miss it recovers the insertion point and
     * compares both neighbours, and ties go to the higher index. For {'a','e'} and 'c', the search
     * returns -2, giving insertion point 1; 2 < 2 fails, so the result is 1.
     */
    public static int binarySearchClosest(char[] sortedArray, char value) {
        int res;
        if (sortedArray.length == 0) return -1;
        if (sortedArray.length == 1) return 0;
        assert isSorted(sortedArray);
        res = Arrays.binarySearch(sortedArray, value);
        if (res >= 0) return res;
        res = -(res + 1);
        if (res == sortedArray.length) return sortedArray.length - 1;
        if (res == 0) return 0;
        final char low = sortedArray[res - 1];
        final char high = sortedArray[res];
        if (value - low < high - value)
            return res - 1;
        else
            return res;
    }

    public static int count(char[] array, char value) {
        int res = 0;
        for (char anArray : array) {
            if (anArray == value) res++;
        }
        return res;
    }

    public static char[] create(char firstValue, char lastValue) {
        return create(firstValue, lastValue, 1);
    }

    /**
     * Builds firstValue, firstValue+step and so on up to lastValue. The count truncates, so 'a' to
     * 'f' with step 2 gives (102-97)/2+1 = 3 elements: a, c, e. lastValue is included only when a
     * step lands on it.
     */
    public static char[] create(char firstValue, char lastValue, int step) {
        final int count = (lastValue - firstValue) / step + 1;
        char[] res = new char[count];
        if (step == 1) {
            for (int i = 0; i < res.length; i++) {
                res[i] = (char) (firstValue + i);
            }
        } else {
            for (int i = 0, k = 0; i < res.length; i++, k += step) {
                res[i] = (char) (firstValue + k);
            }
        }
        return res;
    }

    public static Character[] box(char[] array) {
        final Character[] res = new Character[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    /**
     * Auto-unboxing throws NullPointerException on a null element; the overload taking nullValue
     * substitutes that value instead.
     */
    public static char[] unbox(Character[] array) {
        char[] res = new char[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    public static char[] unbox(Character[] array, char nullValue) {
        char[] res = new char[array.length];
        for (int i = 0; i < array.length; i++) {
            final Character value = array[i];
            res[i] = value == null ? nullValue : value;
        }
        return res;
    }

    /**
     * Each message names the array, so it shows which argument failed. Length 0 at pos ==
     * array.length passes.
     */
    public static void checkArg(String arrayName, char[] array, int pos, int length) {
        if (array == null) throw new IllegalArgumentException(arrayName + " == null");
        if (pos < 0) throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
        if (length < 0) throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
        if (pos + length > array.length) {
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
        }
    }

    /**
     * Returns EMPTY_ARRAY for 0 and the same array when the length already matches. Otherwise it
     * copies the first min(size, old length) chars and leaves any growth zero-filled.
     */
    public static char[] resize(char[] array, int size) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (size < 0) throw new IllegalArgumentException("size < 0");
        if (size == 0) {
            return EMPTY_ARRAY;
        }
        final int oldSize = array.length;
        if (oldSize == size) {
            return array;
        }
        final char[] res = new char[size];
        final int preservedSize = size < oldSize ? size : oldSize;
        if (preservedSize > 0) {
            arraycopy(array, 0, res, 0, preservedSize);
        }
        return res;
    }

    /**
     * Requires equal lengths and copies whole arrays only.
     */
    public static void copy(char[] src, char[] dest) {
        if (src == null) throw new IllegalArgumentException("src == null");
        if (dest == null) throw new IllegalArgumentException("dest == null");
        final int srcLength = src.length;
        final int dstLength = dest.length;
        if (srcLength != dstLength) throw new IllegalArgumentException("src.length != dst.length");
        arraycopy(src, 0, dest, 0, srcLength);
    }

    /**
     * A single null side yields a clone of the other, so the result is never one of the inputs;
     * two nulls yield null.
     */
    public static char[] join(char[] array1, char[] array2) {
        if (array1 == null && array2 == null) return null;
        if (array1 == null) return array2.clone();
        if (array2 == null) return array1.clone();
        final char[] res = new char[array1.length + array2.length];
        arraycopy(array1, 0, res, 0, array1.length);
        arraycopy(array2, 0, res, array1.length, array2.length);
        return res;
    }

    /**
     * Null entries are skipped, both by countElements when sizing the result and by the copy loop,
     * so {"ab", null, "c"} gives "abc".
     */
    public static char[] join(char[][] arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");
        final char[] res = new char[countElements(arrays)];
        for (int i = 0, j = 0; i < arrays.length; i++) {
            char[] array = arrays[i];
            if (array == null) continue;
            arraycopy(array, 0, res, j, array.length);
            j += array.length;
        }
        return res;
    }

    /**
     * Cuts the array into chunks of maxArrayLength plus one shorter remainder: length 10 with
     * maximum 4 gives chunks of 4, 4 and 2. An array that already fits is returned inside a
     * one-element array without copying.
     */
    public static char[][] split(char[] array, int maxArrayLength) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (array.length <= maxArrayLength) return new char[][]{array};
        final int arrayCount = array.length / maxArrayLength;
        final int restArrayLength = array.length % maxArrayLength;
        final char[][] res = new char[restArrayLength != 0 ? arrayCount + 1 : arrayCount][];
        final int n = array.length / maxArrayLength;
        for (int i = 0; i < n; i++) {
            final char[] subArray = new char[maxArrayLength];
            arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);
            res[i] = subArray;
        }
        if (restArrayLength != 0) {
            final char[] subArray = new char[restArrayLength];
            arraycopy(array, (res.length - 1) * maxArrayLength, subArray, 0, restArrayLength);
            res[res.length - 1] = subArray;
        }
        return res;
    }

    /**
     * Grows to 1.5 times minCapacity plus one, so minCapacity 10 gives 16. If that product
     * overflows int and comes out smaller than minCapacity, minCapacity itself is used.
     */
    public static char[] ensureCapacity(char[] array, int minCapacity) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (array.length >= minCapacity) return array;
        int newCapacity = (minCapacity * 3) / 2 + 1;
        if (newCapacity < minCapacity) newCapacity = minCapacity;
        final char[] res = new char[newCapacity];
        arraycopy(array, 0, res, 0, array.length);
        return res;
    }

    public static int countElements(char[][] arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");
        int res = 0;
        for (char[] array : arrays) {
            if (array == null) continue;
            res += array.length;
        }
        return res;
    }

    public static char[] copyOf(char[] array) {
        return copyOfRange(array, 0, array.length);
    }

    public static char[] copyOfRange(char[] array, int pos, int length) {
        return copyOfRange(array, pos, length, length);
    }

    /**
     * newCapacity may exceed length, which leaves the tail zero. A newCapacity of 0 returns the
     * shared EMPTY_ARRAY without copying.
     */
    public static char[] copyOfRange(char[] array, int pos, int length, int newCapacity) {
        if (newCapacity == 0) return EMPTY_ARRAY;
        final char[] res = new char[newCapacity];
        arraycopy(array, pos, res, 0, length);
        return res;
    }

    /**
     * Ranges longer than 10 go to System.arraycopy, which handles overlap itself. Shorter ranges
     * use a loop that runs backwards when copying forward within the same array. That way,
     * shifting three chars right by one does not read elements the loop has already overwritten.
     */
    public static void arraycopy(char[] src, int srcPos, char[] dest, int destPos, int length) {
        if (length > 10) {
            System.arraycopy(src, srcPos, dest, destPos, length);
        } else if (src == dest && destPos > srcPos) {
            // overlapping ranges: copy backwards
            for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--) {
                dest[j] = src[i];
            }
        } else {
            for (int i = srcPos, j = destPos, n = srcPos + length; i < n; i++, j++) {
                dest[j] = src[i];
            }
        }
    }

    /**
     * Swaps mirrored pairs up to the midpoint; the middle element of an odd length stays put.
     */
    public static void reverse(char[] array) {
        for (int i = 0, n = array.length / 2, j = array.length - 1; i < n; i++, j--) {
            final char temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }
}
