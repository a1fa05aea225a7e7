/*
 * Static helpers for boolean arrays: counting, searching, boxing, joining, splitting, resizing,
 * copying and reversing. The range methods check their pos and length through checkArg before
 * reading. Every method that copies elements goes through the local arraycopy, which picks
 * System.arraycopy for long runs and a hand loop for short ones. Several methods return the shared
 * EMPTY_ARRAY instead of allocating a new zero-length array.
 */
package nl.ixvodex.util;

@SuppressWarnings("UnusedDeclaration")
public final class BooleanArrayUtils {

    /**
     * Shared zero-length result returned by resize and copyOfRange when the requested size is 0.
     */
    public static final boolean[] EMPTY_ARRAY = new boolean[0];

    private BooleanArrayUtils() {
        // static utility class
    }

    public static int count(final boolean[] array, final boolean value) {
        return count(array, 0, array.length, value);
    }

    /**
     * Counts matches only inside [pos, pos + length), after checkArg has rejected a negative or
     * out-of-bounds range.
     */
    public static int count(final boolean[] array, int pos, final int length, boolean value) {
        checkArg("array", array, pos, length);
        int res = 0;
        int n = pos + length;
        for (int i = pos; i < n; i++)
            if (array[i] == value)
                res++;
        return res;
    }

    /**
     * Returns the absolute index of the first match, not an offset from pos, or -1 when the range
     * holds no match.
     */
    public static int indexOf(final boolean[] array, int pos, final int length, boolean value) {
        checkArg("array", array, pos, length);
        int n = pos + length;
        for (int i = pos; i < n; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    public static Boolean[] box(final boolean[] array) {
        final Boolean[] res = new Boolean[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = array[i];
        return res;
    }

    /**
     * Unboxing a null element throws NullPointerException; use the overload with nullValue when
     * the input may hold nulls.
     */
    public static boolean[] unbox(final Boolean[] array) {
        final boolean[] res = new boolean[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = array[i];
        return res;
    }

    public static boolean[] unbox(final Boolean[] array, final boolean nullValue) {
        final boolean[] res = new boolean[array.length];
        for (int i = 0; i < array.length; i++) {
            Boolean value = array[i];
            res[i] = value == null ? nullValue : value;
        }
        return res;
    }

    /**
     * Unlike count, does no argument check and always scans the whole array.
     */
    public static int countValue(final boolean[] array, final boolean value) {
        int res = 0;
        for (boolean v : array)
            if (v == value) res++;
        return res;
    }

    public static void copy(final boolean[] src, final boolean[] dest) {
        if (src == null) throw new IllegalArgumentException("src == null");
        if (dest == null) throw new IllegalArgumentException("dest == null");
        int srcLength = src.length;
        int dstLength = dest.length;
        if (srcLength != dstLength)
            throw new IllegalArgumentException("src.length != dst.length");
        arraycopy(src, 0, dest, 0, srcLength);
    }

    public static boolean[] join(final boolean[] array1, final boolean[] array2) {
        // A null argument is treated as absent; the other array is cloned, so the result never
        // aliases an input array, except that two nulls give null.
        if (array1 == null && array2 == null) return null;
        if (array1 == null) return array2.clone();
        if (array2 == null) return array1.clone();
        final boolean[] res = new boolean[array1.length + array2.length];
        arraycopy(array1, 0, res, 0, array1.length);
        arraycopy(array2, 0, res, array1.length, array2.length);
        return res;
    }

    public static boolean[] join(final boolean[][] arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");
        // countElements skips null entries, so the result has room only for the non-null arrays,
        // which are copied back to back in order.
        final boolean[] res = new boolean[countElements(arrays)];
        int j = 0;
        for (boolean[] array : arrays) {
            if (array != null) {
                arraycopy(array, 0, res, j, array.length);
                j += array.length;
            }
        }
        return res;
    }

    public static boolean[][] split(final boolean[] array, int maxArrayLength) {
        if (array == null) throw new IllegalArgumentException("array == null");
        // An array that already fits is returned inside a one-element outer array without being
        // copied.
        if (array.length <= maxArrayLength) return new boolean[][]{array};

        // Example: length 10 and maxArrayLength 4 give 2 full arrays plus a rest of 2, so 3 arrays
        // of lengths 4, 4 and 2, the last copied from index (3 - 1) * 4 = 8.
        int arrayCount = array.length / maxArrayLength;
        int restArrayLength = array.length % maxArrayLength;
        if (restArrayLength != 0) arrayCount++;

        final boolean[][] res = new boolean[arrayCount][];
        for (int i = 0, n = array.length / maxArrayLength; i < n; i++) {
            boolean[] subArray = new boolean[maxArrayLength];
            arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);
            res[i] = subArray;
        }
        if (restArrayLength != 0) {
            boolean[] subArray = new boolean[restArrayLength];
            arraycopy(array, (arrayCount - 1) * maxArrayLength, subArray, 0, restArrayLength);
            res[arrayCount - 1] = subArray;
        }
        return res;
    }

    public static boolean[] ensureCapacity(final boolean[] array, int minCapacity) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (array.length >= minCapacity) return array;
        // Grows by half plus one to spread the cost of repeated growth, e.g. minCapacity 10 gives
        // 16; if the multiplication overflows to a smaller value, minCapacity is used as is.
        int newCapacity = minCapacity * 3 / 2 + 1;
        if (newCapacity < minCapacity) newCapacity = minCapacity;
        final boolean[] res = new boolean[newCapacity];
        arraycopy(array, 0, res, 0, array.length);
        return res;
    }

    public static int countElements(final boolean[][] arrays) {
        if (arrays == null) throw new IllegalArgumentException("arrays == null");
        int res = 0;
        for (boolean[] array : arrays)
            if (array != null)
                res += array.length;
        return res;
    }

    public static boolean[] resize(final boolean[] array, int size) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (size < 0) throw new IllegalArgumentException("size < 0");
        // A size of 0 returns the shared EMPTY_ARRAY and an unchanged size returns the same array,
        // so callers must not assume they get a fresh copy.
        if (size == 0) return EMPTY_ARRAY;
        int oldSize = array.length;
        if (oldSize == size) return array;
        boolean[] res = new boolean[size];
        int preservedSize = size < oldSize ? size : oldSize;
        if (preservedSize > 0) arraycopy(array, 0, res, 0, preservedSize);
        return res;
    }

    public static boolean[] copyOf(final boolean[] array) {
        return copyOfRange(array, 0, array.length);
    }

    public static boolean[] copyOfRange(final boolean[] array, int pos, int length) {
        return copyOfRange(array, pos, length, length);
    }

    /**
     * newCapacity must be at least length, since length elements are copied to the start of the
     * new array; any extra slots stay false.
     */
    public static boolean[] copyOfRange(final boolean[] array, int pos, int length, int newCapacity) {
        if (newCapacity == 0) return EMPTY_ARRAY;
        final boolean[] res = new boolean[newCapacity];
        arraycopy(array, pos, res, 0, length);
        return res;
    }

    public static void arraycopy(final boolean src[], int srcPos, final boolean dest[], int destPos, final int length) {
        // Longer runs go to System.arraycopy; shorter ones are copied by hand.
        if (length > 20) {
            System.arraycopy(src, srcPos, dest, destPos, length);
            return;
        }
        // Within one array, a destination that starts after the source is copied from the end
        // backwards, so overlapping source elements are read before they are overwritten.
        if (src == dest && destPos > srcPos) {
            int i = srcPos + length - 1;
            int j = destPos + length - 1;
            while (i >= srcPos)
                dest[j--] = src[i--];
            return;
        }
        int i = srcPos;
        int j = destPos;
        int n = srcPos + length;
        while (i < n) dest[j++] = src[i++];
    }

    public static void reverse(final boolean[] array) {
        // Swaps from both ends toward the middle; for an odd length the middle element stays where
        // it is.
        for (int i = 0, n = array.length / 2, j = array.length - 1; i < n; i++, j--) {
            var temp = array[j];
            array[j] = array[i];
            array[i] = temp;
        }
    }

    public static void checkArg(String arrayName, final boolean[] array, int pos, int length) {
        if (array == null)
            throw new IllegalArgumentException(arrayName + " == null");
        if (pos < 0)
            throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
        if (length < 0)
            throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
        // Example: pos 3 and length 5 on an array of length 6 fails, because 3 + 5 = 8 > 6.
        if (pos + length > array.length)
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
    }
}
