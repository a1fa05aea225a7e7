/*
 * Static helpers for String arrays: linear searches by exact or case-insensitive match, copying,
 * length measures, selection by index, equality, hashing and ordering. The range-taking search
 * methods validate pos and length with checkArg before scanning, and the whole-array overloads
 * pass 0 and array.length. Searching for null finds the first null entry, and hash32 and compare
 * handle null elements explicitly.
 */
package nl.ixvodex.util;

public final class StringArrayUtils {
    /**
     * Shared zero-length result that copyOfRange returns whenever newCapacity is 0, so callers get
     * the same instance each time.
     */
    public static final String[] EMPTY_ARRAY = new String[0];

    private StringArrayUtils() {
    }

    public static int indexOfIgnoreCase(final String[] array, final String text) {
        return indexOfIgnoreCase(array, 0, array.length, text);
    }

    /**
     * A null text matches only null entries; otherwise null entries are skipped, so
     * equalsIgnoreCase is never called on null. Returns the first matching index within [pos, pos
     * + length), or -1.
     */
    public static int indexOfIgnoreCase(final String[] array, final int pos, final int length, final String text) {
        checkArg("array", array, pos, length);
        if (text == null) {
            for (int i = pos, n = pos + length; i < n; i++)
                if (array[i] == null) return i;
        } else {
            for (int i = pos, n = pos + length; i < n; i++) {
                final String o = array[i];
                if (o != null && o.equalsIgnoreCase(text))
                    return i;
            }
        }
        return -1;
    }

    public static String[] copyOf(String[] array) {
        return copyOfRange(array, 0, array.length);
    }

    public static String[] copyOfRange(String[] array, int pos, int length) {
        return copyOfRange(array, pos, length, length);
    }

    /**
     * newCapacity sets the size of the returned array; ObjectArrayUtils.copyOfRange does the
     * copying into a newly allocated array.
     */
    public static String[] copyOfRange(String[] array, int pos, int length, int newCapacity) {
        if (newCapacity == 0) return EMPTY_ARRAY;
        return ObjectArrayUtils.copyOfRange(array, pos, length, new String[newCapacity]);
    }

    public static int indexOf(String[] array, String string) {
        return indexOf(array, 0, array.length, string);
    }

    public static int indexOf(String[] array, int pos, int length, String string) {
        checkArg("array", array, pos, length);
        if (string == null) {
            for (int i = pos, n = pos + length; i < n; i++)
                if (array[i] == null) return i;
        } else {
            for (int i = pos, n = pos + length; i < n; i++)
                if (TextUtils.equals(array[i], string)) return i;
        }
        return -1;
    }

    public static int lastIndexOf(String[] array, String string) {
        return lastIndexOf(array, 0, array.length, string);
    }

    /**
     * Scans backwards from pos + length - 1, so the highest matching index is returned; a length
     * of 0 skips the loop and gives -1.
     */
    public static int lastIndexOf(String[] array, int pos, int length, String string) {
        checkArg("array", array, pos, length);
        if (string == null) {
            for (int i = pos + length - 1; i >= pos; i--)
                if (array[i] == null) return i;
        } else {
            for (int i = pos + length - 1; i >= pos; i--)
                if (TextUtils.equals(array[i], string)) return i;
        }
        return -1;
    }

    public static boolean contains(String[] array, String string) {
        return indexOf(array, string) != -1;
    }

    /**
     * Each required string is a separate full scan, so the cost grows with the product of both
     * lengths; an empty requiredStrings array returns true.
     */
    public static boolean containsAll(String[] array, String[] requiredStrings) {
        for (String requiredString : requiredStrings)
            if (indexOf(array, requiredString) == -1) return false;
        return true;
    }

    /**
     * Throws IllegalArgumentException naming the array for a null array, a negative pos or length,
     * or a range that runs past the end; e.g. pos 3 and length 2 on a 4-element array fails
     * because 5 > 4.
     */
    public static void checkArg(String arrayName, String[] array, int pos, int length) {
        if (array == null)
            throw new IllegalArgumentException(arrayName + " == null");
        if (pos < 0)
            throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
        if (length < 0)
            throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
        if (pos + length > array.length)
            throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " + arrayName + ".length " + pos + " + " + length + " > " + array.length);
    }

    /**
     * No range check is done here; null entries are skipped, and the result is 0 for an empty
     * range or a range of only nulls.
     */
    public static int getMaxLength(String[] array, int pos, int length) {
        int res = 0;
        for (int i = pos, n = pos + length; i < n; i++) {
            final String s = array[i];
            if (s == null) continue;
            final int len = s.length();
            if (len > res)
                res = len;
        }
        return res;
    }

    public static int getTotalLength(String[] array, int pos, int length) {
        int res = 0;
        for (int i = pos, n = pos + length; i < n; i++) {
            String s = array[i];
            if (s == null) continue;
            res += s.length();
        }
        return res;
    }

    /**
     * Indices may repeat or come in any order; an index outside the array raises
     * ArrayIndexOutOfBoundsException from the array access.
     */
    public static String[] select(String[] array, int[] indices) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (indices == null) throw new IllegalArgumentException("indices == null");

        String[] res = new String[indices.length];
        for (int i = 0; i < res.length; i++) res[i] = array[indices[i]];
        return res;
    }

    public static boolean equals(String[] a, String[] b) {
        if (a == b) return true;
        if (a == null || b == null) return false;

        int length = a.length;
        if (b.length != length) return false;
        for (int i = 0; i < length; i++)
            if (!TextUtils.equals(a[i], b[i]))
                return false;
        return true;
    }

    /**
     * Returns true at the first element of fileSet found in files; an empty fileSet gives false.
     */
    public static boolean containsAny(String[] files, String[] fileSet) {
        for (int j = 0; j < fileSet.length; j++) {
            if (contains(files, fileSet[j]))
                return true;
        }
        return false;
    }

    /**
     * Uses the 31-multiplier scheme of java.util.Arrays.hashCode with TextUtils.hash32 per
     * element: a null array gives 0, an empty one gives 1, and a null element contributes 0.
     */
    public static int hash32(String[] a) {
        if (a == null) return 0;
        int h = 1;
        for (String element : a)
            h = 31 * h + (element == null ? 0 : TextUtils.hash32(element));
        return h;
    }

    /**
     * Lexicographic order: the first differing position decides, and a null element sorts before
     * any non-null one. If one array is a prefix of the other, the shorter comes first, e.g. {"a"}
     * before {"a", "b"}.
     */
    public static int compare(String[] as, String[] bs) {
        int n = Math.min(as.length, bs.length);
        for (int i = 0; i < n; i++) {
            final String a = as[i], b = bs[i];
            if (a == b) continue;
            if (a == null) return -1;
            if (b == null) return 1;
            final int res = a.compareTo(b);
            if (res != 0) return res;
        }
        if (as.length < bs.length) return -1;
        if (as.length > bs.length) return 1;
        return 0;
    }
}
